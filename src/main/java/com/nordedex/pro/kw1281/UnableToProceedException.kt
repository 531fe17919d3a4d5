/*
 * An Exception subclass that carries only a message; no cause can be attached.
 */
package com.nordedex.pro.kw1281

class UnableToProceedException(message: String) : Exception(message)
