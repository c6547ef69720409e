/*
 * Holds the parsed component and preview specs that the renderer turns into files.
 */
package com.solmera.cleanandroidskeleton.ui

internal data class UiCodeSpec(
    val components: List<UiComponentSpec>,
    val previews: List<UiPreviewSpec>,
)
