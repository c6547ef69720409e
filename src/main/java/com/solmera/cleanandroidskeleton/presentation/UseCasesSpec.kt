/*
 * Has the same fields as ScreenStateSpec but is a distinct type, so the two never compare equal.
 */
package com.solmera.cleanandroidskeleton.presentation

data class UseCasesSpec(
    val name: String,
    val imports: List<String>,
    val properties: List<PropertySpec>,
    val description: String? = null
)
