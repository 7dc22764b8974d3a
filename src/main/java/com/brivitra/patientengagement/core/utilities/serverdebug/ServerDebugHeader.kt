/*
 * Holds one HTTP header as a name and value pair, as produced by the debug header provider.
 */
package com.brivitra.patientengagement.core.utilities.serverdebug

data class ServerDebugHeader(val field: String, val value:String)
