package com.nordedex.pro.kw1281

/**
 * One simulated KWP2000 module as [MockKwp2000Car] describes it, with the session state that
 * [MockKwp2000Port] keeps while it talks to it.
 */
class MockKwp2000Module(
    val address: Int,
    val label: String,
    val ident: String,
    dids: List<Pair<Int, Int?>>,
    responseByte: Int,
    diagByte: Int,
    lids: List<Int>,
    ecuIdentReliable: Boolean,
    infoLids: List<Int>,
    security: MockMemoryAccess,
    val requiredBaud: Int = 10400,
    dtcs: List<Pair<Int, Int>>,
) {
    /** Accepted startDiagnosticSession (mode, identifier) pairs; a null identifier takes any. */
    val sessionModes: List<Pair<Int, Int?>> = dids
    /** readEcuIdentification option the module answers. */
    val identSub: Int = responseByte
    /** DTC read service (0x13 or 0x18) and the exact request body it takes. */
    val dtcService: Int = diagByte
    val dtcRequestBody: List<Int> = lids
    /** Modules whose identification is reliable report (code, status) triplets, the others pairs. */
    val dtcTriplets: Boolean = ecuIdentReliable
    /** clearDiagnosticInformation body the module takes. */
    val clearBody: List<Int> = infoLids
    val dtc: MutableList<Pair<Int, Int>> = dtcs.toMutableList()
    val memoryAccess: MockMemoryAccess = security
    /** Largest read that fits one reply frame (63 bytes with the service byte). */
    val maxMemoryBlock: Int = 0x3E
    /** 256 bytes of memory: the ident in ASCII, then zeros. */
    val memory: ByteArray = ident.toByteArray(Charsets.US_ASCII).copyOf(0x100)

    var sessionOpen = false
    var seedRequested = false
    var securityUnlocked = false
}
