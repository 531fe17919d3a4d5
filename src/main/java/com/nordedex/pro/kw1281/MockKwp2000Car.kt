/*
 * Builds a fixed set of four simulated KWP2000 modules and returns them keyed by address. Each
 * call to modules() or to a module builder creates new MockKwp2000Module objects from literal
 * values. The engine and airbag modules pair dtcService 0x18 with dtcTriplets true. The ABS and
 * cluster modules pair 0x13 with false.
 */
package com.nordedex.pro.kw1281

/**
 * Flota simulada de módulos KWP2000 (motor, ABS, airbag y cuadro).
 */
object MockKwp2000Car {
    /**
     * associateBy keeps the last module when an address repeats. Here 0x01, 0x03, 0x15 and 0x17
     * are all distinct, so the map holds four entries.
     */
    fun modules(): Map<Int, MockKwp2000Module> = listOf(engine(), abs(), airbag(), cluster()).associateBy(
        MockKwp2000Module::address
    )

    /**
     * The only module here that sets requiredBaud explicitly and uses SECURITY_0X27.
     */
    fun engine(): MockKwp2000Module = MockKwp2000Module(
        address = 0x01,
        label = "Engine (01) \u00b7 EDC15",
        ident = "038906012AH 1,9l R4 EDC 0200SG  2827",
        sessionModes = listOf(0x89 to null, 0x85 to null),
        identSub = 0x94,
        dtcService = 0x18,
        dtcRequestBody = listOf(0x02, 0xFF, 0xFF, 0xFF),
        dtcTriplets = true,
        clearBody = listOf(0xFF, 0xFF, 0xFF),
        memoryAccess = MockMemoryAccess.SECURITY_0X27,
        requiredBaud = 9600,
        dtcs = listOf(0x45B9 to 0x88, 0x4490 to 0x28, 0x462D to 0x08),
    )

    /**
     * The only module whose session mode has a non-null second value (0x14). It is also the only
     * one whose clearBody is a single 0xFF.
     */
    fun abs(): MockKwp2000Module = MockKwp2000Module(
        address = 0x03,
        label = "ABS (03)",
        ident = "1J0907379P  ABS/EDS 20 IE CAN 0001",
        sessionModes = listOf(0x84 to 0x14),
        identSub = 0x94,
        dtcService = 0x13,
        dtcRequestBody = listOf(0xFF, 0xFF, 0xFF),
        dtcTriplets = false,
        clearBody = listOf(0xFF),
        memoryAccess = MockMemoryAccess.NONE,
        dtcs = listOf(0x04FC to 0x08, 0x046A to 0x08),
    )

    /**
     * The only module with identSub 0x00 and a leading 0x00 in dtcRequestBody.
     */
    fun airbag(): MockKwp2000Module = MockKwp2000Module(
        address = 0x15,
        label = "Airbag (15)",
        ident = "6Q0909605 A 27 AIRBAG VW5  01   0006",
        sessionModes = listOf(0x85 to null),
        identSub = 0x00,
        dtcService = 0x18,
        dtcRequestBody = listOf(0x00, 0xFF, 0xFF, 0xFF),
        dtcTriplets = true,
        clearBody = listOf(0xFF, 0xFF, 0xFF),
        memoryAccess = MockMemoryAccess.NONE,
        dtcs = listOf(0x024C to 0x28, 0x04C1 to 0x08, 0x04C2 to 0x08),
    )

    /**
     * The only module with OPEN memory access and a single dtcRequestBody entry.
     */
    fun cluster(): MockKwp2000Module = MockKwp2000Module(
        address = 0x17,
        label = "Instrument Cluster (17)",
        ident = "8D0920900   B5-KOMBIINSTR. VDO D07",
        sessionModes = listOf(0x89 to null),
        identSub = 0x94,
        dtcService = 0x13,
        dtcRequestBody = listOf(0xFF),
        dtcTriplets = false,
        clearBody = listOf(0xFF, 0xFF, 0xFF),
        memoryAccess = MockMemoryAccess.OPEN,
        dtcs = listOf(0x0303 to 0x08, 0x030B to 0x08, 0x029B to 0x08),
    )
}
