/*
 * Resolves and checks project paths for generators, and writes generated files through
 * SafeFileWriter. Failures surface as GradleException. writeFiles runs the collision check in
 * ensureFilesCanBeWritten before writing, so the caller's overwrite flag is enforced once, up
 * front.
 */
package com.solmera.cleanandroidskeleton.support

import com.solmera.cleanandroidskeleton.core.GeneratedTextFile
import com.solmera.cleanandroidskeleton.core.GenerationCollisionException
import com.solmera.cleanandroidskeleton.core.SafeFileWriter
import org.gradle.api.GradleException
import java.nio.file.Files
import java.nio.file.Path

internal object GeneratorFileSupport {
    /**
     * Turns each dot-separated segment into a nested directory, e.g. com.example.app under root
     * gives root/com/example/app.
     */
    fun packageDirectory(root: Path, packageName: String): Path =
        packageName.split(".").fold(root) { accumulator, segment -> accumulator.resolve(segment) }

    fun resolveSpecFile(root: Path, propertyName: String, value: String): Path {
        val configuredPath = Path.of(value)
        // Relative values resolve against root, and absolute ones are used as given. A path that
        // is missing or not a regular file fails the build.
        val specPath = if (configuredPath.isAbsolute) configuredPath else root.resolve(configuredPath)
        if (!Files.isRegularFile(specPath)) {
            throw GradleException(
                "Gradle property $propertyName points to a file that does not exist: ${specPath.toAbsolutePath()}"
            )
        }
        return specPath
    }

    /**
     * The module directory is checked before its build.gradle.kts, so the error names whichever
     * level is missing.
     */
    fun requireExistingModule(root: Path, moduleDirectory: String) {
        val moduleRoot = root.resolve(moduleDirectory)
        if (!Files.isDirectory(moduleRoot)) {
            throw GradleException("Required Gradle module directory does not exist: ${moduleRoot.toAbsolutePath()}")
        }

        val buildFile = moduleRoot.resolve("build.gradle.kts")
        if (!Files.isRegularFile(buildFile)) {
            throw GradleException("Required Gradle module build file does not exist: ${buildFile.toAbsolutePath()}")
        }
    }

    fun ensureFilesCanBeWritten(files: List<GeneratedFile>, overwrite: Boolean) {
        try {
            SafeFileWriter.ensureWritable(files.map { it.toCoreFile() }, overwrite)
        } catch (collision: GenerationCollisionException) {
            // Keeps the collision as the cause and adds a hint about the overwrite property.
            throw GradleException(
                "${collision.message}. Enable the task-specific overwrite property to replace generated files.",
                collision
            )
        }
    }

    fun writeFiles(files: List<GeneratedFile>, overwrite: Boolean) {
        ensureFilesCanBeWritten(files, overwrite)
        // Collisions were already checked above, so the write itself may replace files.
        SafeFileWriter.write(files.map { it.toCoreFile() }, overwrite = true)
    }

    private fun GeneratedFile.toCoreFile(): GeneratedTextFile = GeneratedTextFile(path, content)
}
