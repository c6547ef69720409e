/*
 * Prepares git hooks in a generated project by marking .githooks/pre-commit executable and then
 * pointing git's core.hooksPath at .githooks. Both steps only log their failures and never throw,
 * so a project without git still finishes generating.
 */
package com.solmera.cleanandroidskeleton.skeleton

import org.gradle.api.logging.Logger
import java.nio.file.Path

internal object CleanSkeletonGitConfigurator {
    fun configure(root: Path, logger: Logger) {
        makePreCommitExecutable(root, logger)
        configureGitHooksPath(root, logger)
    }

    private fun makePreCommitExecutable(root: Path, logger: Logger) {
        val hook = root.resolve(".githooks/pre-commit").toFile()

        try {
            // The false argument grants execute permission to all users, not only the owner; a
            // false return only produces a warning.
            if (!hook.setExecutable(true, false)) {
                logger.warn("Could not mark .githooks/pre-commit as executable.")
            }
        } catch (exception: SecurityException) {
            logger.warn("Could not mark .githooks/pre-commit as executable: ${exception.message}")
        }
    }

    private fun configureGitHooksPath(root: Path, logger: Logger) {
        val failureMessage =
            "Could not configure git hooks path. The current project may not be a git repository. " +
                "Run `git config core.hooksPath .githooks` after initializing git."

        try {
            val process = ProcessBuilder("git", "config", "core.hooksPath", ".githooks")
                .directory(root.toFile())
                .redirectErrorStream(true)
                .start()

            // The output is drained before waitFor, with stderr merged into it, so git's own error
            // text is available for the log.
            val output = process.inputStream.bufferedReader().use { reader -> reader.readText() }.trim()
            val exitCode = process.waitFor()

            if (exitCode != 0) {
                // git's output is appended directly after the hint text.
                logger.error("$failureMessage$output")
            }
        } catch (exception: Exception) {
            logger.error("$failureMessage${exception.message}")
        }
    }
}
