/*
 * Generates a Kotlin backend skeleton for the selected framework into the target directory, or
 * only logs a plan when the dry-run flag is set. The base package and service name are validated
 * and trimmed before BackendSkeletonRenderer produces the files. Existing build and settings files
 * that still match their bootstrap patterns are separated out. The remaining files are written
 * under the overwrite flag, and the bootstrap files are always replaced. Write collisions are
 * rethrown as GradleException with a hint to review the dry run.
 */
package com.solmera.cleanandroidskeleton.backend

import com.solmera.cleanandroidskeleton.core.GenerationCollisionException
import com.solmera.cleanandroidskeleton.core.SafeFileWriter
import com.solmera.cleanandroidskeleton.skeleton.CleanSkeletonTemplates
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import java.nio.file.Files

@DisableCachingByDefault(because = "Writes a complete project foundation into the consuming build.")
abstract class GenerateKotlinBackendSkeletonTask : DefaultTask() {
    @get:Input abstract val basePackage: Property<String>

    @get:Input abstract val serviceName: Property<String>

    @get:Input abstract val framework: Property<BackendFramework>

    @get:Input abstract val overwriteExisting: Property<Boolean>

    @get:Input abstract val dryRun: Property<Boolean>

    /**
     * Marked internal, so the target directory is not part of the task's up-to-date inputs.
     */
    @get:Internal abstract val targetRoot: DirectoryProperty

    @TaskAction
    fun generate() {
        val root = targetRoot.get().asFile.toPath()
        val packageName = requirePackage(basePackage.get())
        val name = serviceName.get().trim().takeIf(String::isNotEmpty)
            ?: throw GradleException("kotlinBackendSkeleton.serviceName must not be blank.")
        val selectedFramework = framework.get()
        // Rendering happens before any check of existing files, so the dry run and the real write
        // see the same file list.
        val files = BackendSkeletonRenderer.render(root, packageName, name, selectedFramework)
        val rootBuild = root.resolve("build.gradle.kts")
        val settings = root.resolve("settings.gradle.kts")
        // Untouched bootstrap files may be replaced without the overwrite flag.
        val replaceableBootstrapPaths = buildSet {
            if (Files.isRegularFile(rootBuild) && CleanSkeletonTemplates.bootstrapBuildFileRegex.matches(Files.readString(rootBuild))) {
                add(rootBuild)
            }
            // A settings file only counts as bootstrap if it holds nothing but one
            // rootProject.name assignment with a non-empty quoted value on a single line, plus
            // surrounding whitespace.
            if (Files.isRegularFile(settings) && BOOTSTRAP_SETTINGS.matches(Files.readString(settings))) {
                add(settings)
            }
        }
        // Only these files go through the overwrite check, so a bootstrap file can never cause a
        // collision.
        val guardedFiles = files.filterNot { it.path in replaceableBootstrapPaths }
        if (dryRun.get()) {
            // The plan is given only the guarded files that already exist, meaning the ones that
            // would collide without the overwrite flag.
            logger.lifecycle(BackendSkeletonRenderer.plan(root, files, guardedFiles.filter { Files.exists(it.path) }))
            return
        }
        try {
            // Guarded files are written first, so a collision throws before any bootstrap file is
            // replaced.
            SafeFileWriter.write(guardedFiles, overwriteExisting.get())
            if (replaceableBootstrapPaths.isNotEmpty()) {
                SafeFileWriter.write(files.filter { it.path in replaceableBootstrapPaths }, overwrite = true)
            }
        } catch (collision: GenerationCollisionException) {
            throw GradleException(
                collision.message + ". Run with -PkotlinBackendOverwriteExisting=true only after reviewing the dry run.",
                collision,
            )
        }
        logger.lifecycle("Generated ${selectedFramework.name.lowercase()} backend skeleton with ${files.size} files.")
    }

    private fun requirePackage(value: String): String {
        val normalized = value.trim()
        if (!PACKAGE_NAME.matches(normalized)) {
            throw GradleException("Backend base package must contain at least two lowercase segments: $value")
        }
        return normalized
    }

    private companion object {
        /**
         * At least two dot-separated segments, each starting with a lowercase letter:
         * "com.example" passes, while "example" and "Com.example" fail.
         */
        val PACKAGE_NAME = Regex("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+")
        val BOOTSTRAP_SETTINGS = Regex("""\s*rootProject\.name\s*=\s*"[^"\r\n]+"\s*""")
    }
}
