/*
 * Checks that the project root holds a settings.gradle.kts file and appends include lines for new
 * module paths to it. requireSettingsFile only validates. patchSettings reads, edits and rewrites
 * the whole file, and leaves it untouched when every path is already present.
 */
package com.solmera.cleanandroidskeleton.feature

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.gradle.api.GradleException

internal object FeatureSettingsPatcher {
    fun requireSettingsFile(root: Path) {
        val settingsFile = root.resolve("settings.gradle.kts")
        if (!Files.isRegularFile(settingsFile)) {
            throw GradleException("Failed to find required settings.gradle.kts in ${root.toAbsolutePath()}")
        }
    }

    // Appends an include(...) line for every module path not yet included, keeping the file's line endings.
    fun patchSettings(root: Path, modulePaths: List<String>) {
        val settingsFile = root.resolve("settings.gradle.kts")
        val original = Files.readString(settingsFile)
        // A single CRLF anywhere in the file makes every appended line use CRLF.
        val newline = if (original.contains("\r\n")) "\r\n" else "\n"
        val missing = modulePaths.filterNot { modulePath ->
            val regex = Regex("include\\(\\s*\"${Regex.escape(modulePath)}\"\\s*\\)")
            regex.containsMatchIn(original)
        }

        if (missing.isEmpty()) {
            return
        }

        val builder = StringBuilder()
        builder.append(original)
        // Makes the first appended include start on its own line.
        if (!original.endsWith(newline)) {
            builder.append(newline)
        }
        missing.forEach { modulePath ->
            builder.append("include(\"")
                .append(modulePath)
                .append("\")")
                .append(newline)
        }

        Files.writeString(settingsFile, builder.toString(), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    }
}
