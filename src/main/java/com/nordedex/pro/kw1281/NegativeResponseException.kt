package com.nordedex.pro.kw1281

/** KWP2000 NAK kättesaadud lõigust. */
class NegativeResponseException(val kwp2000Message: Kwp2000Message) : Exception()
