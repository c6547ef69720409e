package com.solmera.cleanandroidskeleton.skeleton

import java.nio.file.FileSystem

/**
 * Carries a file system together with a flag saying whether to close it.
 */
internal data class OpenedFileSystem(
    val fileSystem: FileSystem,
    val shouldClose: Boolean
)
