/*
 * One named, typed state property of a UI component, with an optional description.
 */
package com.solmera.cleanandroidskeleton.ui

internal data class UiPropertySpec(
    val name: String,
    val type: String,
    val description: String? = null,
)
