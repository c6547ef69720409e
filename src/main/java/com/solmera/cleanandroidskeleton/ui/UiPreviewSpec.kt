/*
 * Describes one preview. UiComponentValidator fails the build unless its componentName is declared
 * in the spec or already exists in ui/.
 */
package com.solmera.cleanandroidskeleton.ui

internal data class UiPreviewSpec(
    val componentName: String,
    val stateType: String?,
    val stateProviderName: String?,
    val themeImport: String,
    val themeComposable: String,
)
