/*
 * Pairs a name with import strings and an ordered PropertySpec list; the description is optional.
 */
package com.solmera.cleanandroidskeleton.presentation

data class ScreenStateSpec(
    val name: String,
    val imports: List<String>,
    val properties: List<PropertySpec>,
    val description: String? = null
)
