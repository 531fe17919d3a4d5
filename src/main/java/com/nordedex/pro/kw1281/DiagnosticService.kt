/*
 * Maps KWP2000 services to their ids, e.g. readEcuIdentification is 0x1A, answered positively with
 * 0x5A.
 */
package com.nordedex.pro.kw1281

/** KWP2000 service ids; a positive response carries value or 0x40. */
enum class DiagnosticService(val value: Int) {
    startDiagnosticSession(0x10),
    ecuReset(0x11),
    readDiagnosticTroubleCodes(0x13),
    clearDiagnosticInformation(0x14),
    readDiagnosticTroubleCodesByStatus(0x18),
    readEcuIdentification(0x1A),
    stopDiagnosticSession(0x20),
    readMemoryByAddress(0x23),
    securityAccess(0x27),
    testerPresent(0x3E);
}
