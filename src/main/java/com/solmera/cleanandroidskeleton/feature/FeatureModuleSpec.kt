/*
 * Describes one layer module: its kind, folder, Android namespace and Gradle path.
 */
package com.solmera.cleanandroidskeleton.feature

import java.nio.file.Path

internal data class FeatureModuleSpec(
    val kind: FeatureModuleKind,
    val modulePath: Path,
    val namespace: String,
    val gradlePath: String,
)
