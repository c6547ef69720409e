/*
 * Thrown when a write would replace an existing file, carrying that path.
 */
package com.solmera.cleanandroidskeleton.core

import java.nio.file.Path

class GenerationCollisionException(
    val conflictingPath: Path,
) : IllegalStateException(
    "Refusing to overwrite existing generated file: ${conflictingPath.toAbsolutePath()}",
)
