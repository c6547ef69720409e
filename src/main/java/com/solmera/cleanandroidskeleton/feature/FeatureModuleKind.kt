/*
 * Lists the feature layers, each with its folder and Gradle path segment.
 */
package com.solmera.cleanandroidskeleton.feature

internal enum class FeatureModuleKind(
    val directoryName: String,
) {
    DATA("data"),
    DOMAIN("domain"),
    PRESENTATION("presentation"),
    DI("di"),
    SCREENSHOT("screenshot"),
}
