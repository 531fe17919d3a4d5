package com.nordedex.pro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.nordedex.pro.diagnostics.DiagnosticUploader
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.FaultCodeCatalog
import com.nordedex.pro.diagnostics.SessionLog
import com.nordedex.pro.diagnostics.UsbConnectionHelper
import com.nordedex.pro.ui.theme.NordeDexTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Built during field initialization, so it takes the activity before attachBaseContext has
     * run.
     */
    private val sessionLog = SessionLog(this)
    /**
     * Every user-facing engine message is also appended to the session log.
     */
    private val diagnosticsEngine: DiagnosticsEngine = DiagnosticsEngine(onUserLog = { sessionLog.append(it) })
    private val usbHelper by lazy { UsbConnectionHelper(this) }

    /**
     * Wrapping the base context lets resources resolve in the locale chosen by LocaleManager.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attached before any AppRes.str call below.
        AppRes.attach(this)
        diagnosticsEngine.startInitialConnection()
        FaultCodeCatalog.init(applicationContext)
        checkAndRequestPermissions()
        // A blank path means no session file was opened, so the log line is skipped.
        val path = sessionLog.startSession()
        if (path.isNotBlank()) diagnosticsEngine.userLog(AppRes.str(R.string.log_session_log, path))
        DiagnosticUploader.onAppStart(this)
        diagnosticsEngine.userLog(
            AppRes.str(
                if (DiagnosticUploader.isUploadEnabled(this)) R.string.log_diag_upload_info
                else R.string.log_diag_upload_disabled
            )
        )
        // Started after the upload status line, so that line is logged first.
        startDiagnosticUploads()
        setContent {
            NordeDexTheme {
                MainAppScaffold(diagnosticsEngine, usbHelper, sessionLog)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered in onResume and released in onPause, so USB callbacks arrive only while the
        // activity is in the foreground.
        usbHelper.register()
    }

    override fun onPause() {
        usbHelper.unregister()
        super.onPause()
    }

    override fun onStop() {
        // When uploads are disabled, nothing is queued or sent on stop.
        if (DiagnosticUploader.isUploadEnabled(this)) {
            DiagnosticUploader.snapshotToQueue(this)
            lifecycleScope.launch { attemptUpload() }
        }
        super.onStop()
    }

    /**
     * Each flag lets its message be logged at most once per activity instance.
     */
    private var uploadFailureReported = false
    private var uploadReported = false

    /**
     * Registered as a field because registerForActivityResult must run before the activity is
     * STARTED; the result is ignored.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /** Snapshots and uploads diagnostics every 60 s while the lifecycle scope is active. */
    private fun startDiagnosticUploads() {
        // Keeps running while stopped and ends only when lifecycleScope is cancelled on destroy.
        lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                DiagnosticUploader.snapshotToQueue(this@MainActivity)
                attemptUpload()
                delay(60_000L)
            }
        }
    }

    private suspend fun attemptUpload() {
        val uploaded = DiagnosticUploader.flush(this)
        when {
            uploaded > 0 -> {
                if (!uploadReported) {
                    uploadReported = true
                    diagnosticsEngine.userLog(AppRes.str(R.string.log_diag_upload_ok))
                }
            }
            // Failure is reported only when nothing was sent and items are still queued; an empty
            // queue logs nothing.
            !uploadFailureReported && DiagnosticUploader.queueSize(this) > 0 -> {
                uploadFailureReported = true
                diagnosticsEngine.userLog(AppRes.str(R.string.log_diag_upload_fail))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        diagnosticsEngine.disconnect()
    }

    private fun checkAndRequestPermissions() {
        val permissionsToReq = mutableListOf<String>()
        // From API 31, Bluetooth needs CONNECT and SCAN; older versions need fine location
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToReq.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToReq.add(Manifest.permission.BLUETOOTH_SCAN)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsToReq.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
        }
        // Launched only when something is missing, so no empty request is made.
        if (permissionsToReq.isNotEmpty()) {
            requestPermissionLauncher.launch(permissionsToReq.toTypedArray())
        }
    }
}
