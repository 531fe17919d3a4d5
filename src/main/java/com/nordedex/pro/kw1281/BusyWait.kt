/*
 * Times bits by waiting to deadlines measured with System.nanoTime.
 */
package com.nordedex.pro.kw1281

/** Waits on fixed cycles of [periodMs] (for bit timing), sleeping and then spinning to each deadline. */
class BusyWait(private val periodMs: Long) {
    private var next = System.nanoTime()

    fun delayUntilNextCycle() {
        // Stepping from the last deadline, not from now, keeps lateness in one cycle from adding
        // up.
        next += periodMs * 1_000_000
        waitUntil(next)
    }

    companion object {
        fun delay(ms: Long) = waitUntil(System.nanoTime() + ms * 1_000_000)

        private fun waitUntil(deadline: Long) {
            while (true) {
                val left = deadline - System.nanoTime()
                if (left <= 0) return
                // E.g. 5 ms left sleeps 4 ms, then the last millisecond or so is spun.
                if (left > 2_000_000) Thread.sleep((left - 1_000_000) / 1_000_000) else Thread.onSpinWait()
            }
        }
    }
}
