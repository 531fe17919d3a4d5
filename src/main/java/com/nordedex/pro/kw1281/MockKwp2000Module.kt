/*
 * Carries one simulated module's fixed answers and its mutable state: the DTC list, copied from
 * the given codes, the memory image and three session flags.
 */
package com.nordedex.pro.kw1281

/**
 * One simulated KWP2000 module as [MockKwp2000Car] describes it, with the session state that
 * [MockKwp2000Port] keeps while it talks to it.
 */
class MockKwp2000Module(
    val address: Int,
    val label: String,
    val ident: String,
    /** Accepted startDiagnosticSession (mode, identifier) pairs; a null identifier takes any. */
    val sessionModes: List<Pair<Int, Int?>>,
    /** readEcuIdentification option the module answers. */
    val identSub: Int,
    /** DTC read service (0x13 or 0x18) and the exact request body it takes. */
    val dtcService: Int,
    val dtcRequestBody: List<Int>,
    /** Modules that report (code, status) triplets; the others send pairs. */
    val dtcTriplets: Boolean,
    /** clearDiagnosticInformation body the module takes. */
    val clearBody: List<Int>,
    val memoryAccess: MockMemoryAccess,
    val requiredBaud: Int = 10400,
    dtcs: List<Pair<Int, Int>>,
) {
    val dtc: MutableList<Pair<Int, Int>> = dtcs.toMutableList()
    /** Largest read that fits one reply frame (63 bytes with the service byte). */
    val maxMemoryBlock: Int = 0x3E
    /** 256 bytes of memory: the ident in ASCII, then zeros. */
    val memory: ByteArray = ident.toByteArray(Charsets.US_ASCII).copyOf(0x100)

    /**
     * All three flags start false on every new module.
     */
    var sessionOpen = false
    var seedRequested = false
    var securityUnlocked = false
}
