/*
 * Copies skeleton templates from a template root into a target project, or lists the relative
 * paths such a copy would produce, without writing anything. Both entry points go through
 * withTemplateRoot, which takes the root from an override path, an exploded resources folder, or a
 * jar file system that stays open only while the callback runs. Each entry point then calls
 * validateTemplates before copying or listing. Copying runs in a fixed order: single files, then
 * directories chosen by profile, telemetry, preset and storage, then mirrored dotfiles. Dotfiles
 * may be stored under a mirror root with other names, and validation and copying both fall back to
 * that mirror.
 */
package com.solmera.cleanandroidskeleton.skeleton

import com.solmera.cleanandroidskeleton.ArchitecturePreset
import com.solmera.cleanandroidskeleton.DemoStorage
import com.solmera.cleanandroidskeleton.SkeletonProfile
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.gradle.api.GradleException

internal object CleanSkeletonTemplateCopier {
    /**
     * Package names the template sources are written under; planning swaps them for the caller's
     * packages, and the module decides which of these three is matched.
     */
    private const val TEMPLATE_SHARED_PACKAGE = "com.solmera"
    private const val TEMPLATE_ARCH_TEST_PACKAGE = "$TEMPLATE_SHARED_PACKAGE.archtest"
    private const val TEMPLATE_BASELINE_PROFILE_PACKAGE = "$TEMPLATE_SHARED_PACKAGE.goteverything.baselineprofile"

    /**
     * Validation runs inside the same callback before any write, so a missing template throws a
     * GradleException before any file is copied, and the copy runs while a jar file system is
     * still open.
     */
    fun copyTemplates(
        classLoader: ClassLoader,
        templateDirectoryOverride: Path?,
        targetRoot: Path,
        includeTelemetry: Boolean,
        profile: SkeletonProfile = SkeletonProfile.PRODUCTION,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
        demoStorage: DemoStorage = DemoStorage.IN_MEMORY
    ) {
        withTemplateRoot(classLoader, templateDirectoryOverride) { templateRoot ->
            validateTemplates(templateRoot, profile, includeTelemetry, architecturePreset, demoStorage)
            copyTemplatesFromRoot(
                templateRoot = templateRoot,
                root = targetRoot,
                profile = profile,
                includeTelemetry = includeTelemetry,
                architecturePreset = architecturePreset,
                demoStorage = demoStorage
            )
        }
    }

    /**
     * Builds the list of destination paths in copy order without touching the target; duplicates
     * are kept, and only paths from directory copies are relocated to the caller's packages.
     */
    fun planTemplates(
        classLoader: ClassLoader,
        templateDirectoryOverride: Path?,
        targetRoot: Path,
        applicationPackage: String,
        sharedPackage: String,
        archTestPackage: String,
        includeTelemetry: Boolean,
        profile: SkeletonProfile = SkeletonProfile.PRODUCTION,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
        demoStorage: DemoStorage = DemoStorage.IN_MEMORY
    ): CleanSkeletonGenerationPlan {
        // Paths are collected inside the callback because a jar-backed root is closed once
        // withTemplateRoot returns.
        val templates = mutableListOf<String>()
        withTemplateRoot(classLoader, templateDirectoryOverride) { templateRoot ->
            validateTemplates(templateRoot, profile, includeTelemetry, architecturePreset, demoStorage)
            templates += CleanSkeletonTemplates.fileCopies.map { it.destination }
            // Each walked file is relativized against its template folder and turned into a string
            // before it is joined to the destination, so paths from a jar file system never mix
            // with default paths; backslashes become slashes so the relocation regex also matches
            // Windows separators.
            CleanSkeletonTemplates.directoryCopies(profile, includeTelemetry, architecturePreset, demoStorage).forEach { copy ->
                Files.walk(templateRoot.resolve(copy.source)).use { paths ->
                    paths
                        .filter { Files.isRegularFile(it) }
                        .forEach { source ->
                            val destinationRelativePath = Path.of(copy.destination)
                                .resolve(templateRoot.resolve(copy.source).relativize(source).toString())
                                .toString()
                                .replace('\\', '/')
                            templates += relocatedTemplatePath(
                                path = destinationRelativePath,
                                applicationPackage = applicationPackage,
                                sharedPackage = sharedPackage,
                                archTestPackage = archTestPackage
                            )
                        }
                }
            }
            templates += CleanSkeletonTemplates.generatedAppPaths
            // With applicationPackage "com.example.app" this yields
            // "app/src/main/java/com/example/app/MainActivity.kt".
            val applicationPackagePath = applicationPackage.replace('.', '/')
            templates += "app/src/main/java/$applicationPackagePath/MainActivity.kt"
            templates += "app/src/main/java/$applicationPackagePath/StarterApp.kt"
            // Only the CLEAN_DEMO preset lists an Application class.
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                templates += "app/src/main/java/$applicationPackagePath/StarterApplication.kt"
            }
            templates += "settings.gradle.kts"
        }

        return CleanSkeletonGenerationPlan(
            targetRoot = targetRoot,
            paths = templates
        )
    }

    /**
     * The first path segment picks the rule. With archTestPackage "org.acme.arch",
     * "archtest/src/test/java/com/solmera/archtest/Rules.kt" becomes
     * "archtest/src/test/java/org/acme/arch/Rules.kt". Baseline profile sources move under the
     * application package plus ".baselineprofile", and any other module, such as "app", is
     * returned unchanged.
     */
    private fun relocatedTemplatePath(
        path: String,
        applicationPackage: String,
        sharedPackage: String,
        archTestPackage: String
    ): String {
        val module = path.substringBefore('/')
        return when (module) {
            "starter",
            "ui",
            "nav",
            "utils",
            "telemetry" -> relocatedPath(path, TEMPLATE_SHARED_PACKAGE, sharedPackage)

            "archtest" -> relocatedPath(path, TEMPLATE_ARCH_TEST_PACKAGE, archTestPackage)

            "baselineprofile" -> relocatedPath(
                path,
                TEMPLATE_BASELINE_PROFILE_PACKAGE,
                "$applicationPackage.baselineprofile"
            )

            else -> path
        }
    }

    private fun relocatedPath(path: String, fromPackage: String, toPackage: String): String {
        // Regex.escape keeps the slash-joined package literal inside the pattern.
        val fromPath = fromPackage.replace('.', '/')
        // This matches only a package directory directly under a source set's java folder. With
        // sharedPackage "org.acme", "ui/src/main/java/com/solmera/Foo.kt" becomes
        // "ui/src/main/java/org/acme/Foo.kt".
        val sourceMarker = Regex("/src/(main|debug|test|androidTest)/java/${Regex.escape(fromPath)}/")
        // Every match ends in the old package folder, so removing that suffix keeps the
        // "/src/<set>/java/" part before the new package path is appended; subfolders below the
        // package stay as they were.
        return sourceMarker.replace(path) { match ->
            match.value.removeSuffix("$fromPath/") + "${toPackage.replace('.', '/')}/"
        }
    }

    /**
     * The anchor resource's parent folder is taken as the template root. An override skips the
     * class loader entirely and is used as given.
     */
    private fun withTemplateRoot(
        classLoader: ClassLoader,
        templateDirectoryOverride: Path?,
        action: (Path) -> Unit
    ) {
        if (templateDirectoryOverride != null) {
            action(templateDirectoryOverride)
            return
        }

        val resource = classLoader.getResource(CleanSkeletonTemplates.ANCHOR_TEMPLATE)
            ?: throw GradleException("Missing required template resource: ${CleanSkeletonTemplates.ANCHOR_TEMPLATE}")
        val resourceUri = resource.toURI()
        when (resourceUri.scheme) {
            "file" -> {
                val templateRoot = Paths.get(resourceUri).parent
                    ?: throw GradleException("Could not resolve template resource root from $resource")
                action(templateRoot)
            }

            "jar" -> {
                // A resource URI here looks like "jar:file:/x/t.jar!/entry"; cutting at "!" leaves
                // the archive URI, which openJarFileSystem turns into a file path.
                val jarUri = URI.create(resourceUri.toString().substringBefore("!"))
                // The file system is closed when action returns, so no path obtained from it may
                // be kept after the callback.
                openJarFileSystem(jarUri).use { fileSystem ->
                    val templateRoot = fileSystem.getPath("/${CleanSkeletonTemplates.ANCHOR_TEMPLATE}").parent
                        ?: throw GradleException("Could not resolve template resource root from $resource")
                    action(templateRoot)
                }
            }

            else -> throw GradleException(
                "Unsupported template resource location for ${CleanSkeletonTemplates.ANCHOR_TEMPLATE}: $resource"
            )
        }
    }

    /**
     * Opened from the archive path, the file system is private to this call, so closing it cannot
     * break another task that reads the same jar at the same time.
     */
    private fun openJarFileSystem(uri: URI): FileSystem =
        FileSystems.newFileSystem(Paths.get(URI.create(uri.rawSchemeSpecificPart)))

    /**
     * Each required template must exist either at its direct path or at its mirrored dotfile path.
     * A directory has to exist directly, because only the direct path is checked for being a
     * folder, while a file passes if either location is a regular file.
     */
    private fun validateTemplates(
        templateRoot: Path,
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset,
        demoStorage: DemoStorage
    ) {
        for (requiredTemplate in CleanSkeletonTemplates.requiredTemplates(
            profile,
            includeTelemetry,
            architecturePreset,
            demoStorage
        )) {
            val resource = templateRoot.resolve(requiredTemplate.path)
            val displayPath = requiredTemplate.displayPath()
            val mirroredPath = mirroredDotfilePath(templateRoot, requiredTemplate.path)

            if (!Files.exists(resource) && (mirroredPath == null || !Files.exists(mirroredPath))) {
                throw GradleException("Missing required template resource: $displayPath")
            }

            if (requiredTemplate.isDirectory && !Files.isDirectory(resource)) {
                throw GradleException("Required template resource is not a directory: $displayPath")
            }

            if (
                !requiredTemplate.isDirectory &&
                !Files.isRegularFile(resource) &&
                (mirroredPath == null || !Files.isRegularFile(mirroredPath))
            ) {
                throw GradleException("Required template resource is not a file: $displayPath")
            }
        }
    }

    private fun copyTemplatesFromRoot(
        templateRoot: Path,
        root: Path,
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset,
        demoStorage: DemoStorage
    ) {
        for (fileCopy in CleanSkeletonTemplates.fileCopies) {
            copyTemplateFile(templateRoot, fileCopy, root)
        }

        for (directoryCopy in CleanSkeletonTemplates.directoryCopies(
            profile,
            includeTelemetry,
            architecturePreset,
            demoStorage
        )) {
            copyDirectory(templateRoot.resolve(directoryCopy.source), root.resolve(directoryCopy.destination))
        }

        copyMirroredDotfiles(templateRoot, root, includeTelemetry)
    }

    /**
     * The direct source wins over the mirror. When neither exists, the missing direct path is
     * still passed on, so Files.copy fails and names the expected path rather than the mirrored
     * one.
     */
    private fun copyTemplateFile(templateRoot: Path, fileCopy: TemplateCopy, root: Path) {
        val source = templateRoot.resolve(fileCopy.source)
        val mirroredSource = mirroredDotfilePath(templateRoot, fileCopy.source)
        if (Files.exists(source)) {
            copyFile(source, root.resolve(fileCopy.destination))
        } else if (mirroredSource != null && Files.exists(mirroredSource)) {
            copyFile(mirroredSource, root.resolve(fileCopy.destination))
        } else {
            copyFile(source, root.resolve(fileCopy.destination))
        }
    }

    private fun copyFile(source: Path, destination: Path) {
        // Parent folders are created first, and REPLACE_EXISTING makes a rerun overwrite files
        // already in the target.
        Files.createDirectories(destination.parent)
        Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun copyDirectory(source: Path, destination: Path) {
        // Files.walk also yields the source folder itself, which relativizes to an empty path and
        // resolves to destination.
        Files.createDirectories(destination)
        Files.walk(source).use { paths ->
            paths.forEach { sourcePath ->
                val destinationPath = destination.resolve(source.relativize(sourcePath).toString())
                if (Files.isDirectory(sourcePath)) {
                    Files.createDirectories(destinationPath)
                } else {
                    copyFile(sourcePath, destinationPath)
                }
            }
        }
    }

    /**
     * Runs after the directory copies, so a mirrored dotfile replaces any file already at its
     * destination. Files whose names are not in dotfileMirrorNames are skipped, and an absent
     * mirror root copies nothing.
     */
    private fun copyMirroredDotfiles(templateRoot: Path, root: Path, includeTelemetry: Boolean) {
        val mirrorRoot = templateRoot.resolve(CleanSkeletonTemplates.DOTFILE_MIRROR_ROOT)
        if (!Files.isDirectory(mirrorRoot)) return

        Files.walk(mirrorRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) }
                .forEach { mirroredFile ->
                    val relativePath = mirrorRoot.relativize(mirroredFile)
                    val invariantRelativePath = relativePath.toString().replace('\\', '/')
                    // Mirrored files for the telemetry module are written only when telemetry is
                    // included.
                    if (!includeTelemetry && invariantRelativePath.startsWith("telemetry/")) {
                        return@forEach
                    }
                    val fileName = relativePath.fileName.toString()
                    val destinationName = CleanSkeletonTemplates.dotfileMirrorNames[fileName] ?: return@forEach
                    val relativeParent = relativePath.parent
                    // A file at the top of the mirror lands at the target root under its mapped
                    // name; deeper files keep their folder path.
                    val destination = if (relativeParent == null) {
                        root.resolve(destinationName)
                    } else {
                        root.resolve(relativeParent.toString()).resolve(destinationName)
                    }
                    copyFile(mirroredFile, destination)
                }
        }
    }

    /**
     * Maps a template path to its mirror location: when the last segment is a key of
     * dotfileTemplateNames, "ui/<name>" becomes the mirror root plus "ui/<mapped name>". It
     * returns null for an empty path or an unmapped file name, and empty segments from doubled or
     * leading slashes are dropped.
     */
    private fun mirroredDotfilePath(templateRoot: Path, relativePath: String): Path? {
        val parts = relativePath.split('/').filter { it.isNotEmpty() }
        val fileName = parts.lastOrNull() ?: return null
        val mirrorName = CleanSkeletonTemplates.dotfileTemplateNames[fileName] ?: return null
        return parts.dropLast(1).fold(templateRoot.resolve(CleanSkeletonTemplates.DOTFILE_MIRROR_ROOT)) { current, part ->
            current.resolve(part)
        }.resolve(mirrorName)
    }
}
