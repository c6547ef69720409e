package com.solmera.cleanandroidskeleton.ui

/**
 * Base package; existing component files are looked up under its component subpackage.
 */
internal const val UI_PACKAGE: String = "com.solmera.ui"

internal data class UiComponentSpec(
    val name: String,
    val stateType: String?,
    val includeState: Boolean,
    val includeOnClick: Boolean,
    val includeModifier: Boolean,
    val stateProperties: List<UiPropertySpec>,
    val description: String? = null,
)
