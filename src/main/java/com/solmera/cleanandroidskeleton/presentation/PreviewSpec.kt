/*
 * Bundles nine read-only preview settings into one value with generated equality and copy; four of
 * its strings may be null.
 */
package com.solmera.cleanandroidskeleton.presentation

data class PreviewSpec(
    val composableName: String,
    val stateType: String?,
    val stateProviderName: String?,
    val themeImport: String,
    val themeComposable: String,
    val call: String?,
    val stateValues: List<String>,
    val navPreviewRoute: String?,
    val navPreviewPrimary: Boolean
)
