/*
 * Records which page the search web view goes to after its next text change, or NONE.
 */
package com.brivitra.patientengagement.homepage;

/**
 * Where the search web page must go after its next text change.
 */
enum SearchWebviewRedirectTarget {
    NONE,
    RESULTS,
    SAYT
}
