/*
 * Plans a set of skeleton files under a target root and keeps generation from overwriting files
 * the user created or edited. The planned paths are normalized once, and verifyCanWrite and render
 * both work from the same collision check. That check compares each existing file with the SHA-256
 * hash recorded in a JSON manifest inside the target root. writeManifest hashes only planned files
 * that already exist, so it records useful hashes only when called after the files are written;
 * the next run then recognises those unchanged files as its own.
 */
package com.solmera.cleanandroidskeleton.skeleton

import com.solmera.cleanandroidskeleton.ArchitecturePreset
import com.solmera.cleanandroidskeleton.DemoStorage
import com.solmera.cleanandroidskeleton.SkeletonProfile
import org.gradle.api.GradleException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

internal class CleanSkeletonGenerationPlan(
    private val targetRoot: Path,
    paths: Collection<String>
) {
    /**
     * Backslashes become slashes and a leading "./" is dropped before distinct, so
     * "./app\\build.gradle.kts" and "app/build.gradle.kts" collapse to one entry. Sorting keeps
     * both the report and the manifest in a stable order.
     */
    private val relativePaths = paths
        .map(::normalize)
        .distinct()
        .sorted()

    private val manifestPath = targetRoot.resolve(MANIFEST_PATH)

    fun verifyCanWrite(overwriteExisting: Boolean) {
        // When overwriting is allowed, neither the manifest nor any target file is read.
        if (overwriteExisting) return

        val collisions = blockingCollisions()
        if (collisions.isNotEmpty()) {
            throw GradleException(
                buildString {
                    appendLine("Refusing to overwrite unmanaged or modified skeleton files:")
                    // Only the first 20 collisions are listed; for example, 23 collisions print 20
                    // lines followed by "- ... and 3 more".
                    collisions.take(MAX_REPORTED_COLLISIONS).forEach { appendLine("- $it") }
                    if (collisions.size > MAX_REPORTED_COLLISIONS) {
                        appendLine("- ... and ${collisions.size - MAX_REPORTED_COLLISIONS} more")
                    }
                    append("Run generateCleanAndroidSkeleton with -PcleanSkeletonDryRun=true to inspect the plan, ")
                    append("or explicitly allow replacement with -PcleanSkeletonOverwriteExisting=true.")
                }
            )
        }
    }

    /**
     * Builds the dry-run report from the same collision check as verifyCanWrite, reading files and
     * the manifest but writing nothing. trimEnd drops the trailing newline.
     */
    fun render(): String {
        val collisions = blockingCollisions()
        return buildString {
            appendLine("Clean Android skeleton dry run; no files were changed.")
            appendLine("Planned files (${relativePaths.size}):")
            relativePaths.forEach { appendLine("- $it") }
            appendLine()
            if (collisions.isEmpty()) {
                append("Blocking collisions: none.")
            } else {
                appendLine("Blocking collisions (${collisions.size}):")
                collisions.take(MAX_REPORTED_COLLISIONS).forEach { appendLine("- $it") }
                if (collisions.size > MAX_REPORTED_COLLISIONS) {
                    appendLine("- ... and ${collisions.size - MAX_REPORTED_COLLISIONS} more")
                }
                append("Review these files or explicitly run with ")
                append("-PcleanSkeletonOverwriteExisting=true.")
            }
        }.trimEnd()
    }

    fun writeManifest(
        profile: SkeletonProfile,
        applicationPackage: String,
        sharedPackage: String,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
        demoStorage: DemoStorage = DemoStorage.IN_MEMORY
    ) {
        // Planned paths with no regular file on disk are left out of the manifest.
        val generatedFiles = relativePaths.mapNotNull { relativePath ->
            val file = targetRoot.resolve(relativePath)
            if (Files.isRegularFile(file)) relativePath to file.sha256() else null
        }

        Files.createDirectories(manifestPath.parent)
        Files.writeString(
            manifestPath,
            buildString {
                appendLine("{")
                // The JSON is assembled by hand, and readPreviousHashes matches the exact entry
                // layout written below, so the two formats must change together.
                appendLine("  \"schemaVersion\": 2,")
                appendLine("  \"profile\": \"${profile.name.lowercase()}\",")
                appendLine("  \"architecturePreset\": \"${architecturePreset.name.lowercase().replace('_', '-')}\",")
                appendLine("  \"demoStorage\": \"${demoStorage.name.lowercase().replace('_', '-')}\",")
                appendLine("  \"applicationPackage\": \"${applicationPackage.escape()}\",")
                appendLine("  \"sharedPackage\": \"${sharedPackage.escape()}\",")
                appendLine("  \"files\": [")
                // Every entry except the last gets a comma, which keeps the array valid JSON. An
                // empty list leaves the brackets with nothing between them.
                generatedFiles.forEachIndexed { index, (path, sha256) ->
                    val suffix = if (index == generatedFiles.lastIndex) "" else ","
                    appendLine(
                        "    {\"path\": \"${path.escape()}\", \"sha256\": \"$sha256\"}$suffix"
                    )
                }
                appendLine("  ]")
                appendLine("}")
            },
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE
        )
    }

    private fun readPreviousHashes(): Map<String, String> {
        if (!Files.isRegularFile(manifestPath)) return emptyMap()

        // This is a text match, not a JSON parse, and it depends on the exact spacing written
        // above. An entry that fails to match simply has no recorded hash. If a path appears
        // twice, associate keeps the last hash.
        val entryPattern = Regex(
            """\{\"path\": \"([^\"]+)\", \"sha256\": \"([a-f0-9]{64})\"}"""
        )
        return entryPattern.findAll(Files.readString(manifestPath))
            .associate { match -> match.groupValues[1] to match.groupValues[2] }
    }

    // An existing file blocks generation unless it is known to be safe or matches the hash recorded in the manifest.
    private fun blockingCollisions(): List<String> {
        val previousHashes = readPreviousHashes()

        return relativePaths.filter { relativePath ->
            val target = targetRoot.resolve(relativePath)
            // A path with no existing file has nothing to overwrite.
            if (!Files.isRegularFile(target)) {
                false
            } else if (isSafelyManagedWithoutManifest(relativePath, target)) {
                false
            } else {
                val expectedHash = previousHashes[relativePath]
                // A file blocks when no hash is recorded for it or its current digest differs; for
                // example, a file edited after the last run is reported.
                !(expectedHash != null && expectedHash == target.sha256())
            }
        }
    }

    private fun isSafelyManagedWithoutManifest(relativePath: String, target: Path): Boolean =
        when (relativePath) {
            "settings.gradle.kts" -> true
            // The root build file is tolerated only when its whole text matches the bootstrap
            // pattern.
            CleanSkeletonTemplates.ROOT_BUILD_GRADLE_PATH -> CleanSkeletonTemplates.bootstrapBuildFileRegex.matches(Files.readString(target))
            else -> false
        }

    private fun Path.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads the file in buffer-sized chunks, so large files are never loaded whole.
        Files.newInputStream(this).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters that fit the manifest
        // pattern.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun normalize(path: String): String = path
        .replace('\\', '/')
        .removePrefix("./")

    /**
     * Backslashes are escaped first, so the backslashes added before quotes are not doubled again.
     */
    private fun String.escape(): String = replace("\\", "\\\\").replace("\"", "\\\"")

    private companion object {
        const val MAX_REPORTED_COLLISIONS = 20
        const val MANIFEST_PATH = ".clean-android-skeleton/manifest.json"
    }
}
