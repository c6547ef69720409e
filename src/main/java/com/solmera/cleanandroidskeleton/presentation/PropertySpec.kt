/*
 * Holds a property's name and type; the default value and description are optional.
 */
package com.solmera.cleanandroidskeleton.presentation

data class PropertySpec(
    val name: String,
    val type: String,
    val defaultValue: String?,
    val description: String? = null
)
