/*
 * Pairs a destination path with the full text to write there.
 */
package com.solmera.cleanandroidskeleton.core

import java.nio.file.Path

internal data class GeneratedTextFile(
    val path: Path,
    val content: String,
)
