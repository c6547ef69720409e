/*
 * Describes one screenshot case; state stays null whenever the owning test declares no stateType.
 */
package com.solmera.cleanandroidskeleton.screenshot

internal data class ScreenshotCaseSpec(
    val name: String,
    val state: String?,
    val darkTheme: Boolean,
)
