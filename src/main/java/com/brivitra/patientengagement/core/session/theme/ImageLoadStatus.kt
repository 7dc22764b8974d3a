/*
 * Names the states a theme's image loading can report: not known, in progress, loaded and failed.
 */
package com.brivitra.patientengagement.core.session.theme

/** Load state of a theme's image library. */
enum class ImageLoadStatus {
    UNKNOWN,
    LOADING,
    SUCCESS,
    FAILURE
}
