/*
 * Holds a parsed tutorial: Gson fills title and text and skips the transient key and dialog, which
 * the controller sets.
 */
package com.brivitra.patientengagement.core.ui.tutorials

import androidx.appcompat.app.AlertDialog
import com.google.gson.annotations.SerializedName

/**
 * A feature's tutorial, read from its raw JSON resource: a title and a text shown once.
 */
class PETutorialUIModel {
    /**
     * JSON without a Title leaves it as "".
     */
    @SerializedName("Title")
    var title: String = ""

    @SerializedName("Text")
    var text: String = ""

    /**
     * The name of the resource it came from; the tutorial is marked seen under it.
     */
    @Transient
    var key: String = ""

    @Transient
    internal var dialog: AlertDialog? = null
}
