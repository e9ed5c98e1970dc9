package com.zalrebex.zangi.utils

/** Looks up an enum constant by the value it carries (the companion of such an enum extends it). */
open class ValueMapper<K, V>(private val valueMap: Map<K, V>) {
    fun fromValue(value: K): V? = valueMap[value]
}
