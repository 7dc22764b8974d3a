package epic.mychart.android.library.webapp

/**
 * The web page parameter of the library is the same type as the one the web view fragments take.
 */
typealias Parameter = com.brivitra.patientengagement.core.mychartweb.Parameter
