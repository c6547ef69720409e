/*
 * Writes generated files to disk and by default refuses to replace existing ones. write runs
 * ensureWritable first, so the whole batch is checked before anything is created, and only the
 * first conflict is reported.
 */
package com.solmera.cleanandroidskeleton.core

import java.nio.file.Files
import java.nio.file.StandardOpenOption

internal object SafeFileWriter {
    fun ensureWritable(
        files: List<GeneratedTextFile>,
        overwrite: Boolean,
    ) {
        // With overwrite set, no existence check is made and files are replaced.
        if (overwrite) {
            return
        }
        val conflict = files.firstOrNull { Files.exists(it.path) }
        if (conflict != null) {
            throw GenerationCollisionException(conflict.path)
        }
    }

    fun write(
        files: List<GeneratedTextFile>,
        overwrite: Boolean,
    ) {
        ensureWritable(files, overwrite)
        files.forEach { file ->
            Files.createDirectories(file.path.parent)
            Files.writeString(
                file.path,
                file.content,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
        }
    }
}
