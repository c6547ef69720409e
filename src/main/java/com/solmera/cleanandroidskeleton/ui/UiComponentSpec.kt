/*
 * Settings for one generated UI component: its name, optional state type and properties, and flags
 * for state, click and modifier parameters.
 */
package com.solmera.cleanandroidskeleton.ui

internal data class UiComponentSpec(
    val name: String,
    val stateType: String?,
    val includeState: Boolean,
    val includeOnClick: Boolean,
    val includeModifier: Boolean,
    val stateProperties: List<UiPropertySpec>,
    val description: String? = null,
)
