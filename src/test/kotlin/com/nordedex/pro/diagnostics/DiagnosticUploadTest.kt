/*
 * Exercises DiagnosticUploader's on-disk queue in diagqueue. Each dump there is a .log file plus a
 * .json file whose attempts field counts failed tries. Each test starts the uploader in @Before
 * and stops the stub server in @After. flush returns how many dumps the server accepted. The tests
 * cover delivering a session snapshot, dropping a refused dump after three tries, stopping on a
 * failure, trimming the queue to eight, switching uploads off, and a crash dump left by an
 * uncaught exception.
 */
package com.nordedex.pro.diagnostics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nordedex.pro.stubs.UploadServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticUploadTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The stub server stores each accepted dump here under its id.
     */
    private val received = File(ctx.cacheDir, "received").apply { mkdirs() }
    private val queue = File(ctx.filesDir, "diagqueue")

    @Before fun start() = DiagnosticUploader.onAppStart(ctx)

    @After fun stop() = UploadServer.stop()

    private fun flush() = runBlocking { DiagnosticUploader.flush(ctx) }

    /**
     * Writes a dump pair by hand and backdates both files by ageMs, so tests control which dump
     * counts as older.
     */
    private fun queued(id: String, log: String, ageMs: Long) {
        queue.mkdirs()
        for (f in listOf(File(queue, "$id.log").apply { writeText(log) }, File(queue, "$id.json").apply { writeText("{}") }))
            f.setLastModified(System.currentTimeMillis() - ageMs)
    }

    /**
     * optInt returns 0 when attempts is absent, as in the {} written by queued.
     */
    private fun attempts(id: String) = JSONObject(File(queue, "$id.json").readText()).optInt("attempts")

    @Test
    fun sessionLogIsQueuedAndDeliveredToTheServer() {
        UploadServer.start(received)
        SessionLog(ctx).append("session line")
        DiagnosticUploader.snapshotToQueue(ctx)
        // The snapshot is named after the session id, so the server's copy is read as
        // sessionId.json.
        assertEquals(1, flush())
        val dump = JSONObject(File(received, DiagnosticUploader.sessionId + ".json").readText())
        assertTrue(dump.getString("log").contains("session line"))
        assertFalse(dump.getBoolean("crash"))
        assertEquals(DiagnosticUploader.startedAt, dump.getString("started"))
        assertEquals(0, DiagnosticUploader.queueSize(ctx))
    }

    @Test
    fun refusedDumpIsDroppedAfterThreeTriesWhileOthersGo() {
        UploadServer.start(received)
        // bad is older and has an empty log that the server refuses. good is still delivered in
        // the same flush, so a refusal does not stop the flush.
        queued("bad", "", 60_000)
        queued("good", "fine", 0)
        assertEquals(1, flush())
        assertTrue(File(received, "good.json").isFile)
        assertEquals(1, attempts("bad"))
        assertEquals(0, flush())
        assertEquals(2, attempts("bad"))
        // The third refusal drops bad, which empties the queue; the server never stored it.
        flush()
        assertEquals(0, DiagnosticUploader.queueSize(ctx))
        assertEquals(listOf("good.json"), received.list()!!.toList())
    }

    @Test
    fun retryStopsTheFlushAndKeepsTheQueue() {
        queued("old", "a", 60_000)
        queued("new", "b", 0)
        // With no server, the older dump fails and the flush stops at once, so only it gets an
        // attempt counted.
        assertEquals(0, flush()) // no server
        assertEquals(1, attempts("old"))
        assertEquals(0, attempts("new"))
        // A server error also stops the flush, and both dumps stay queued.
        UploadServer.start(File(received, "missing/dir")) // server answers 500
        assertEquals(0, flush())
        assertEquals(2, DiagnosticUploader.queueSize(ctx))
    }

    @Test
    fun queueIsTrimmedToEight() {
        // Ages run from one to nine minutes, so old9 is the oldest. Adding the fresh snapshot
        // makes ten, and trimming to eight removes old9 and old8.
        for (i in 1..9) queued("old$i", "x", i * 60_000L)
        SessionLog(ctx).append("now")
        DiagnosticUploader.snapshotToQueue(ctx)
        assertEquals(8, DiagnosticUploader.queueSize(ctx))
        assertTrue(File(queue, DiagnosticUploader.sessionId + ".log").isFile)
        assertFalse(File(queue, "old9.log").exists())
        assertFalse(File(queue, "old8.log").exists())
    }

    @Test
    fun switchingOffEmptiesTheQueueAndSendsNothing() {
        UploadServer.start(received)
        queued("a", "x", 0)
        // Switching off empties the queue at once. Later snapshots and hand-queued files are
        // neither sent nor kept by flush.
        DiagnosticUploader.setUploadEnabled(ctx, false)
        assertEquals(0, DiagnosticUploader.queueSize(ctx))
        SessionLog(ctx).append("line")
        DiagnosticUploader.snapshotToQueue(ctx)
        queued("b", "y", 0)
        assertEquals(0, flush())
        assertEquals(0, DiagnosticUploader.queueSize(ctx))
        assertEquals(0, received.list()!!.size)
    }

    @Test
    fun backgroundCrashLeavesADumpTheNextFlushDelivers() {
        SessionLog(ctx).append("before crash")
        // The thread dies from an uncaught exception. The next flush must deliver a
        // sessionId-crash dump marked crash, holding both the earlier log line and the exception
        // message.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        UploadServer.start(received)
        assertEquals(1, flush())
        val dump = JSONObject(File(received, DiagnosticUploader.sessionId + "-crash.json").readText())
        assertTrue(dump.getBoolean("crash"))
        assertTrue(dump.getString("log").let { "before crash" in it && "boom" in it })
    }
}
