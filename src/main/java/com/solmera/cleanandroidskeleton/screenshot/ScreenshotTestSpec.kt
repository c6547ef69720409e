/*
 * Describes one generated screenshot test: its class name, imports, theme, composable call,
 * Paparazzi device settings and the cases used in parameterized mode.
 */
package com.solmera.cleanandroidskeleton.screenshot

internal data class ScreenshotTestSpec(
    val name: String,
    val imports: List<String>,
    val composableImport: String,
    val stateImport: String?,
    val themeImport: String,
    val themeComposable: String,
    val composableName: String,
    val stateType: String?,
    val caseType: String,
    val call: String?,
    val deviceConfig: String,
    val maxPercentDifference: Double,
    val cases: List<ScreenshotCaseSpec>
)
