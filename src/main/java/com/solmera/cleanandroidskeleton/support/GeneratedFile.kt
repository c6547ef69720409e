/*
 * Pairs a target file path with the text to be written there.
 */
package com.solmera.cleanandroidskeleton.support

import java.nio.file.Path

internal data class GeneratedFile(
    val path: Path,
    val content: String
)
