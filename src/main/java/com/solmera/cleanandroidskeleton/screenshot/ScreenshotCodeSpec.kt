/*
 * Holds the list of screenshot tests that the renderer turns into files.
 */
package com.solmera.cleanandroidskeleton.screenshot

internal data class ScreenshotCodeSpec(val tests: List<ScreenshotTestSpec>)
