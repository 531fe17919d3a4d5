package com.nordedex.pro.diagnostics

import android.content.Context
import java.util.HashMap
import java.util.Locale
import kotlin.text.Charsets

/**
 * 5-kohaliste VAG vigakoodide tekstide kataloog.
 *
 * Allikad assets/faultcodes/ failides (UTF-8, read kujul "kood - tekst"):
 *   - vag_extra_codes.txt — 5-kohalised VAG numbrid
 *   - generic_p0_codes.txt — P-koodid
 *   - vw_codes.txt — P-koodid
 *
 * Lookup toetab kahte järjekorda:
 *   1) Otsene: 5-kohaline VAG number → tekst
 *   2) VAG numbrist teisendatud P-kood (toPCode) → tekst
 */
object FaultCodeCatalog {

    @Volatile
    private var initialized = false
    private val byVag = HashMap<String, String>()       // VAG-5 → tekst
    private val byPCode = HashMap<String, String>()     // P-kood → tekst
    private val initLock = Object()

    /**
     * Lae kataloog assets/faultcodes/ failidest. Idempotentne — kutsu
     * mitu korda, laadib ainult esmakordsel. Laadimine toimub lukustuses.
     *
     * @param context Android App-kontekst (assets juurdepääs).
     */
    fun init(context: Context) {
        // Unlocked fast path. @Volatile makes the flag written under the lock visible here.
        if (initialized) return
        synchronized(initLock) {
            if (initialized) return
            try {
                // VAG-numbritega koodid
                loadFile(context, "vag_extra_codes.txt", isPCode = false)
                // Üldised P0 koodid
                loadFile(context, "generic_p0_codes.txt", isPCode = true)
                // VW P-koodid
                loadFile(context, "vw_codes.txt", isPCode = true)
            } finally {
                // Set in finally, so a failed load is never retried and lookups use whatever was
                // loaded.
                initialized = true
            }
        }
    }

    private fun loadFile(context: Context, name: String, isPCode: Boolean) {
        val lines: List<String>
        try {
            lines = context.assets.open("faultcodes/$name")
                .bufferedReader(Charsets.UTF_8).use { it.readLines() }
        } catch (_: Exception) {
            // A missing or unreadable file is skipped, and the remaining files still load.
            return   // puuduvad või loetamatud failid ignoreeri
        }
        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            val sep = trimmed.indexOf(" - ")
            // Rejects lines without " - " and lines where the code before it is empty.
            if (sep <= 0) continue
            val code = trimmed.substring(0, sep).trim()
            val text = trimmed.substring(sep + 3).trim()
            if (text.isEmpty()) continue

            if (isPCode) {
                val norm = code.uppercase(Locale.ROOT)
                if (norm.startsWith("P") && norm.length > 1 && norm.drop(1).all { it.isDigit() })
                    // Stored uppercase, so "p0300" becomes "P0300". vw_codes.txt loads last, so
                    // its text wins for a duplicate code.
                    byPCode[norm] = text
            } else {
                // Digits only and above zero. "00000" and numbers too large for Int are dropped.
                if (code.all { it.isDigit() } && code.toIntOrNull() ?: 0 > 0)
                    byVag[code] = text
            }
        }
    }

    /** VAG ECU 5-kohalise DTC numbri teisendus P-koodiks. */
    fun toPCode(vagNumber: Int): String = when {
        // From 17408 the result is at least P1000, so no padding is needed. For example, 18167 →
        // 1759 → "P1759".
        vagNumber >= 17408 -> "P${vagNumber - 16408}"           // VAG-number − 16408
        // Padded to four digits. For example, 16398 → 14 → "P0014".
        vagNumber >= 16384 -> "P${(vagNumber - 16384).toString().padStart(4, '0')}"
        else -> ""   // alla 16384 P-koodi vastet pole
    }

    /**
     * Otsi 5-kohalisest VAG numbrist tekstkirjeldus.
     *
     * @param vagNumber ECU poolt tagastatud 5-kohaline DTC (nt 18167 või 16398).
     * @return Tekstkirjeldus või null.
     */
    fun lookup(vagNumber: Int): String? {
        if (!initialized) return null
        // 5-kohaline nullidega täidetud võti
        val key = String.format(Locale.ROOT, "%05d", vagNumber)
        byVag[key]?.let { return it }
        // Teisendatud P-koodi lookup
        val pCode = toPCode(vagNumber)
        // A direct VAG match always wins over the converted P-code text.
        if (pCode.isNotEmpty()) byPCode[pCode]?.let { return it }
        return null
    }

    /** Koodide koguarv kataloogis. */
    val size: Int get() = byVag.size + byPCode.size
}
