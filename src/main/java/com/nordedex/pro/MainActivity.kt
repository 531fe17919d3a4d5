/*
 * Hosts the whole app in one activity that creates a session log, the diagnostics engine and a USB
 * helper, then hands all three to a Compose scaffold that switches between six tabs. The engine's
 * user-log callback writes into the session log, so the status lines about session start and
 * diagnostic uploads end up there. Diagnostic snapshots are queued and flushed on a 60-second loop
 * and again whenever the activity stops, and each upload outcome is announced at most once per
 * activity instance. The scaffold collects the engine's DTC list, connection status and demo
 * prompt flows, and recomposes the top bar, the nav badge and the locked-feature dialog from them.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.nordedex.pro.diagnostics.DiagnosticUploader
import com.nordedex.pro.diagnostics.DiagnosticsEngine
import com.nordedex.pro.diagnostics.FaultCodeCatalog
import com.nordedex.pro.diagnostics.SessionLog
import com.nordedex.pro.diagnostics.UsbConnectionHelper
import com.nordedex.pro.ui.screens.DashboardScreen
import com.nordedex.pro.ui.screens.DtcScreen
import com.nordedex.pro.ui.screens.Measure3Screen
import com.nordedex.pro.ui.screens.ProScreen
import com.nordedex.pro.ui.screens.TelemetryScreen
import com.nordedex.pro.ui.screens.TerminalScreen
import com.nordedex.pro.ui.theme.NordeDexTheme
import com.nordedex.pro.ui.theme.accentAmber
import com.nordedex.pro.ui.theme.accentCyan
import com.nordedex.pro.ui.theme.accentGreen
import com.nordedex.pro.ui.theme.accentRed
import com.nordedex.pro.ui.theme.darkBackground
import com.nordedex.pro.ui.theme.darkBorder
import com.nordedex.pro.ui.theme.darkSurface
import com.nordedex.pro.ui.theme.textPrimary
import com.nordedex.pro.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Built during construction with the activity as argument; the engine below captures it in its
     * onUserLog lambda, so whatever the engine passes to that callback is appended to this log.
     */
    private val sessionLog = SessionLog(this)
    private val diagnosticsEngine: DiagnosticsEngine = DiagnosticsEngine(onUserLog = { sessionLog.append(it) })
    /**
     * Lazy, so the helper is first built when setContent or onResume reads it, after
     * attachBaseContext has run, rather than during construction.
     */
    private val usbHelper by lazy { UsbConnectionHelper(this) }

    override fun attachBaseContext(base: Context) {
        // Every resource lookup through this activity goes through the context that
        // LocaleManager.localized returns; a new base context is only picked up when the activity
        // is created again, which is why the language menu calls recreate().
        super.attachBaseContext(LocaleManager.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to run before the AppRes.str calls below; the application class attaches AppRes too,
        // and this call attaches the activity instance.
        AppRes.attach(this)
        diagnosticsEngine.startInitialConnection()
        FaultCodeCatalog.init(applicationContext)
        // Only permissions that are not yet granted are requested, and the launcher's callback is
        // empty, so granting or denying them triggers nothing here.
        checkAndRequestPermissions()
        val path = sessionLog.startSession()
        // A blank path means no session file was started, and then no log line is written.
        if (path.isNotBlank()) diagnosticsEngine.userLog(AppRes.str(R.string.log_session_log, path))
        DiagnosticUploader.onAppStart(this)
        diagnosticsEngine.userLog(
            AppRes.str(
                if (DiagnosticUploader.isUploadEnabled(this)) R.string.log_diag_upload_info
                else R.string.log_diag_upload_disabled
            )
        )
        // The periodic loop is started whatever isUploadEnabled returns, unlike onStop, which
        // checks that flag first.
        startDiagnosticUploads()
        setContent {
            NordeDexTheme {
                // The same engine, helper and log instances are shared by every tab the scaffold
                // shows.
                MainAppScaffold(diagnosticsEngine, usbHelper, sessionLog)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister call in onPause, so the helper is only registered while the
        // activity is in the foreground; the two calls have to stay balanced.
        usbHelper.register()
    }

    override fun onPause() {
        usbHelper.unregister()
        super.onPause()
    }

    override fun onStop() {
        if (DiagnosticUploader.isUploadEnabled(this)) {
            // The snapshot is taken at once on the calling thread, while the flush is launched in
            // lifecycleScope, which is cancelled when the activity is destroyed.
            DiagnosticUploader.snapshotToQueue(this)
            lifecycleScope.launch { attemptUpload() }
        }
        super.onStop()
    }

    /**
     * These flags limit each upload message to one line per activity instance. A new instance, for
     * example after recreate() on a language change, starts with both false again.
     */
    private var uploadFailureReported = false
    private var uploadReported = false

    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /** Snapshots and uploads diagnostics every 60 s while the lifecycle scope is active. */
    private fun startDiagnosticUploads() {
        // Runs on Dispatchers.IO; the first snapshot and flush happen right away in onCreate. The
        // loop only ends when lifecycleScope is cancelled at destroy and the pending delay throws.
        lifecycleScope.launch(Dispatchers.IO) {
            while (true) {
                DiagnosticUploader.snapshotToQueue(this@MainActivity)
                attemptUpload()
                delay(60_000L)
            }
        }
    }

    /**
     * flush returns how many entries were uploaded. Any positive count logs the success line once.
     * A result of 0 with entries still queued logs the failure line once, and 0 with an empty
     * queue logs nothing. Trace: the first call returns 0 with 3 entries queued, so the failure
     * line is logged; a later call returns 2, so the success line is logged; after that neither
     * line appears again.
     */
    private suspend fun attemptUpload() {
        val uploaded = DiagnosticUploader.flush(this)
        when {
            uploaded > 0 -> {
                if (!uploadReported) {
                    uploadReported = true
                    diagnosticsEngine.userLog(AppRes.str(R.string.log_diag_upload_ok))
                }
            }
            !uploadFailureReported && DiagnosticUploader.queueSize(this) > 0 -> {
                uploadFailureReported = true
                diagnosticsEngine.userLog(AppRes.str(R.string.log_diag_upload_fail))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs when recreate() follows a language change; the new instance then calls
        // startInitialConnection again in its own onCreate.
        diagnosticsEngine.disconnect()
    }

    private fun checkAndRequestPermissions() {
        val permissionsToReq = mutableListOf<String>()
        // From API 31 the runtime Bluetooth permissions are CONNECT and SCAN; on older versions
        // Bluetooth scanning needs fine location instead.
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
        if (permissionsToReq.isNotEmpty()) {
            // Nothing is launched when every needed permission is already granted.
            requestPermissionLauncher.launch(permissionsToReq.toTypedArray())
        }
    }
}
/**
 * helper and log default to null and are passed unchanged to the Pro and Terminal screens. The
 * selected tab is held with remember, not rememberSaveable, so it goes back to Dashboard whenever
 * the activity is recreated, including after a language change.
 */
@Composable
fun MainAppScaffold(
    engine: DiagnosticsEngine,
    helper: UsbConnectionHelper? = null,
    log: SessionLog? = null
) {
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Dashboard) }
    val dtcs by engine.dtcList.collectAsState()
    val status by engine.connectionStatus.collectAsState()

    // This list sets the order of the bottom bar items, separately from the declaration order in
    // Screen.
    val navScreens =
        listOf(Screen.Dashboard, Screen.Dtc, Screen.Telemetry, Screen.Measure3, Screen.Pro, Screen.Terminal)

    val ctx = LocalContext.current
    var langMenuExpanded by remember { mutableStateOf(false) }
    // Current active locale code.
    val curLang = LocaleManager.current(ctx)
    // Nav labels shrink from 9 sp to 7 sp under large font scaling so they
    // still fit on one line.
    val labelSize = (if (LocalDensity.current.fontScale > 1.15f) 7 else 9).sp
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold) },
                actions = {
                    // Demo badge — only shown in the demo edition. Tapping it
                    // surfaces the locked-feature dialog.
                    if (com.nordedex.pro.Edition.isDemo()) {
                        Box(
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(accentAmber.copy(alpha = 0.18f))
                                .border(1.dp, accentAmber, RoundedCornerShape(12.dp))
                                .clickable { engine.showDemoLimit(R.string.demo_feature_generic) }
                                .padding(horizontal = 7.dp, vertical = 4.dp)
                        ) {
                            // The badge itself only opens the demo dialog with the generic feature
                            // name; it changes no other state.
                            Text(stringResource(R.string.demo_badge), color = accentAmber, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Language picker — tap to swap the app locale at runtime via
                    // LocaleManager. Shows the active language code in the topbar.
                    Box {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(darkBackground)
                                .border(1.dp, darkBorder, RoundedCornerShape(6.dp))
                                .clickable { langMenuExpanded = true }
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                Icons.Default.Language,
                                contentDescription = stringResource(R.string.lang_title),
                                modifier = Modifier.size(14.dp),
                                tint = accentCyan
                            )
                            // The active language code is shown uppercased as the button label.
                            Text(curLang.uppercase(), color = accentCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                        DropdownMenu(
                            expanded = langMenuExpanded,
                            onDismissRequest = { langMenuExpanded = false }
                        ) {
                            // The entry that matches the current code is drawn in bold with a
                            // trailing check mark.
                            for (opt in LocaleManager.SUPPORTED) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            LocaleManager.displayName(opt) + (if (opt == curLang) "  ✓" else ""),
                                            fontSize = 12.sp,
                                            fontWeight = if (opt == curLang) FontWeight.Bold else FontWeight.Normal
                                        )
                                    },
                                    onClick = {
                                        langMenuExpanded = false
                                        if (opt != curLang) {
                                            // Choosing the language that is already active only
                                            // closes the menu. If LocalContext is not an Activity,
                                            // the as? cast gives null, so the locale is stored but
                                            // the screen is not rebuilt.
                                            LocaleManager.set(ctx, opt)
                                            // Recreate so the Compose tree is rebuilt under the new locale.
                                            (ctx as? android.app.Activity)?.recreate()
                                        }
                                    }
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.padding(start = 6.dp, end = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The pill's fill, border and text colour all switch on
                        // status.isConnected. Changes to one state should be kept in step across
                        // all three.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (status.isConnected) accentGreen.copy(alpha = 0.2f)
                                    else darkBackground
                                )
                                .border(
                                    1.dp,
                                    if (status.isConnected) accentGreen else darkBorder,
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text(
                                text = if (status.isConnected) stringResource(R.string.status_connected)
                                       else stringResource(R.string.status_disconnected),
                                color = if (status.isConnected) accentGreen else textSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkSurface)
            )
        },
        bottomBar = {
            NavigationBar(containerColor = darkSurface, tonalElevation = 8.dp) {
                // Selection is decided by comparing against the singleton Screen objects, so each
                // tab is highlighted only while it is currentScreen.
                navScreens.forEach { screen ->
                    val selected = currentScreen == screen
                    NavigationBarItem(
                        selected = selected,
                        onClick = { currentScreen = screen },
                        icon = {
                            BadgedBox(
                                badge = {
                                    if (screen is Screen.Dtc && dtcs.isNotEmpty()) {
                                        // Only the Dtc tab shows a badge, and only when the list
                                        // is non-empty; with 3 codes it reads "3", and an empty
                                        // list hides it.
                                        Badge(containerColor = accentRed, contentColor = textPrimary) {
                                            Text("${dtcs.size}")
                                        }
                                    }
                                }
                            ) {
                                // The icon's content description uses the same title string as the
                                // label.
                                Icon(screen.icon, contentDescription = stringResource(screen.titleRes))
                            }
                        },
                        // Single-line labels, ellipsized when a localized title
                        // is too long for its cell.
                        label = { Text(
                            stringResource(screen.titleRes),
                            fontSize = labelSize,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        ) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = accentCyan,
                            selectedTextColor = accentCyan,
                            indicatorColor = accentCyan.copy(alpha = 0.15f),
                            unselectedIconColor = textSecondary,
                            unselectedTextColor = textSecondary
                        )
                    )
                }
            }
        },
        containerColor = darkBackground
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // The when covers every Screen object; a new tab needs a branch here and an entry in
            // navScreens before the user can reach it.
            when (currentScreen) {
                Screen.Dashboard -> DashboardScreen(engine)
                Screen.Dtc -> DtcScreen(engine)
                Screen.Telemetry -> TelemetryScreen(engine)
                Screen.Measure3 -> Measure3Screen(engine)
                // Only the Pro and Terminal tabs receive the USB helper and the session log.
                Screen.Pro -> ProScreen(engine, helper = helper, log = log)
                Screen.Terminal -> TerminalScreen(engine, helper = helper, log = log)
            }
        }
    }

    // Demo locked-feature dialog. demoPrompt is a string-res holding the short
    // feature name the user tapped; we describe why it's locked and point at
    // the full edition.
    val prompt by engine.demoPrompt.collectAsState()
    // The dialog stays on screen as long as demoPrompt emits a non-null string resource. Every way
    // out, whether outside tap, Later or the confirm button, calls dismissDemoPrompt, and the
    // confirm button does so before it opens the pricing page.
    prompt?.let { featureRes ->
        AlertDialog(
            onDismissRequest = { engine.dismissDemoPrompt() },
            confirmButton = {
                Button(
                    onClick = {
                        engine.dismissDemoPrompt()
                        openExternalLink(ctx, "https://vendor.example/#pricing")
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accentCyan, contentColor = darkBackground)
                ) { Text(stringResource(R.string.demo_get_full), fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { engine.dismissDemoPrompt() }) {
                    Text(stringResource(R.string.demo_later))
                }
            },
            title = {
                Text(stringResource(R.string.demo_locked_title), fontWeight = FontWeight.Bold)
            },
            text = {
                Text(
                    stringResource(R.string.demo_locked_body, stringResource(featureRes)),
                    color = textSecondary,
                    fontSize = 13.sp
                )
            },
            shape = RoundedCornerShape(14.dp),
            containerColor = darkSurface
        )
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an Activity. Any
 * exception thrown by startActivity is swallowed, so a link that cannot be opened fails silently.
 */
private fun openExternalLink(ctx: Context, url: String) {
    try {
        ctx.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        // No activity can open the link — nothing useful to do from here.
    }
}
