/*
 * Models one event entry as a closed set of two variants that share a name and an optional
 * description.
 */
package com.solmera.cleanandroidskeleton.presentation

sealed interface EventEntrySpec {
    val name: String
    val description: String?

    data class DataObject(
        override val name: String,
        override val description: String? = null
    ) : EventEntrySpec

    /**
     * Adds import strings and typed properties, which the object variant lacks.
     */
    data class DataClass(
        override val name: String,
        val imports: List<String>,
        val properties: List<PropertySpec>,
        override val description: String? = null
    ) : EventEntrySpec
}
