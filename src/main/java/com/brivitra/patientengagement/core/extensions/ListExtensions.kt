/*
 * Trims a LinkedList from the front; an empty or one-element list stays unchanged.
 */
package com.brivitra.patientengagement.core.extensions

import java.util.LinkedList

/**
 * Drops every element but the last one.
 */
fun <T> LinkedList<T>.removeAllButLast() {
    while (size > 1) {
        removeFirst()
    }
}
