/*
 * Gives each feature bit the Long value it sets in that mask.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * One bit of a server's yearly feature mask. Sealed, so a when over the years is exhaustive.
 */
sealed interface IFeatureBit {
    val value: Long
}
