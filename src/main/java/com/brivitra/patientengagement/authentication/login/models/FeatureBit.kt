/*
 * Each year's enum companion extends this class to decode its own mask.
 */
package com.brivitra.patientengagement.authentication.login.models

import kotlin.enums.EnumEntries

/**
 * Turns a year's feature mask into the set of that year's features whose bit is set.
 */
abstract class FeatureBit<E>(private val entries: EnumEntries<E>) where E : Enum<E>, E : IFeatureBit {
    /**
     * Keeps declaration order and ignores bits with no entry; for example, a 2017 mask of 7 gives
     * both 2017 features.
     */
    fun toEnumSet(mask: Long): Set<E> = entries.filterTo(LinkedHashSet()) { mask and it.value != 0L }
}
