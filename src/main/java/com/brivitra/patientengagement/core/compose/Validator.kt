/*
 * Wraps an optional text check for a field; a null validator, as None holds, applies no check.
 */
package com.brivitra.patientengagement.core.compose

/**
 * What a text field accepts: an edit whose text [validator] rejects is reverted. [None] accepts
 * everything.
 */
class Validator(val validator: ITextValidator?) {
    fun interface ITextValidator {
        fun validate(text: String): Boolean
    }

    companion object {
        @JvmField
        val None = Validator(null)
    }
}
