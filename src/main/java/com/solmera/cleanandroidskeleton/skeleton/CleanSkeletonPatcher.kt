/*
 * Rewrites a freshly copied skeleton project in place so that its Gradle scripts, package
 * declarations, source folders and generated app sources match the requested packages, theme
 * prefix, profile and architecture preset. patch is the only entry point. It runs a fixed sequence
 * of steps, and each step reads files under root, edits their text with regexes or substring
 * replacement, and writes them back. Shared helpers do the low-level work: findBlock and
 * blockFirstLineEnd locate insertion points in Gradle scripts, lineSeparator keeps each file's own
 * line endings, and relocatePackage moves source folders once their package text has changed. A
 * missing required file or anchor raises GradleException, and files already rewritten by earlier
 * steps stay as they are.
 */
package com.solmera.cleanandroidskeleton.skeleton

import com.solmera.cleanandroidskeleton.ArchitecturePreset
import com.solmera.cleanandroidskeleton.SkeletonProfile
import org.gradle.api.GradleException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator

/** Adapts a copied skeleton project to the chosen packages, theme and modules. */
internal object CleanSkeletonPatcher {
    /**
     * Source roots checked inside each module when package folders move; relocatePackage skips a
     * root whose old package folder does not exist, so a module may have any subset of these.
     */
    private val KOTLIN_SOURCE_ROOTS = listOf(
        "src/main/java",
        "src/debug/java",
        "src/test/java",
        "src/androidTest/java",
    )

    /**
     * Steps run in a fixed order: the app build file is replaced first, the architecture test and
     * baseline profile steps run only when the profile asks for them, and settings.gradle.kts is
     * edited last. sharedPackage defaults to packageName, and pluginVersion is handed unchanged to
     * the template plugin line, null included.
     */
    fun patch(
        root: Path,
        packageName: String,
        themePrefix: String,
        archTestPackage: String,
        includeTelemetry: Boolean,
        sharedPackage: String = packageName,
        profile: SkeletonProfile = SkeletonProfile.PRODUCTION,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
        pluginVersion: String? = null,
    ) {
        // The app build script is regenerated whole rather than patched, so any content the copy
        // had there is lost.
        writeRequiredAppBuildFile(root, profile.includeBaselineProfile)
        patchRootBuildFile(root, pluginVersion)
        patchThemeNames(root, themePrefix)
        patchBuildLogicConfig(root, packageName)
        patchApplicationConventionPlugin(root, profile.includeBaselineProfile, includeTelemetry, architecturePreset)
        if (profile.includeArchitectureTests) {
            patchArchTestPackage(root, archTestPackage)
        }
        if (profile.includeBaselineProfile) {
            patchBaselineProfile(root, packageName)
        }
        patchSharedPackage(root, sharedPackage, includeTelemetry, architecturePreset)
        writeAppShell(root, packageName, sharedPackage, themePrefix, architecturePreset)
        patchSettingsFile(root, profile, includeTelemetry, architecturePreset)
    }

    /**
     * CREATE together with TRUNCATE_EXISTING writes the file whether or not the copy contained it,
     * and createDirectories makes app/ if it is missing.
     */
    private fun writeRequiredAppBuildFile(root: Path, includeBaselineProfile: Boolean) {
        val appBuildFile = root.resolve("app/build.gradle.kts")
        Files.createDirectories(appBuildFile.parent)
        Files.writeString(
            appBuildFile,
            CleanSkeletonTemplates.requiredAppBuildGradle(includeBaselineProfile),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
    }

    /**
     * Adds the plugin line as the first entry of the root plugins block, unless the block already
     * declares it, so running the step twice leaves a single declaration.
     */
    private fun patchRootBuildFile(root: Path, pluginVersion: String?) {
        val rootBuildFile = root.resolve(CleanSkeletonTemplates.ROOT_BUILD_GRADLE_PATH)
        if (!Files.isRegularFile(rootBuildFile)) {
            throw GradleException("Could not find copied root build file: ${CleanSkeletonTemplates.ROOT_BUILD_GRADLE_PATH}")
        }
        val original = Files.readString(rootBuildFile)
        val pluginsBlock = findBlock(original, "plugins", CleanSkeletonTemplates.ROOT_BUILD_GRADLE_PATH)
            ?: throw GradleException("Could not find plugins block in ${CleanSkeletonTemplates.ROOT_BUILD_GRADLE_PATH}")
        // The block range runs from the opening brace to the matching closing brace inclusive,
        // hence last + 1 to get the closing brace into the substring.
        val pluginsBlockText = original.substring(pluginsBlock.first, pluginsBlock.last + 1)
        // Only the plugins block text is searched, so a matching line elsewhere in the script does
        // not stop the insertion.
        if (CleanSkeletonTemplates.cleanAndroidSkeletonPluginRegex.containsMatchIn(pluginsBlockText)) return

        val newline = lineSeparator(original)
        // For "plugins {\n    id(a)\n}" the insertion point is just after "plugins {\n", so the
        // new line lands above id(a); for a block written on one line it lands right after the
        // brace.
        val insertionPoint = blockFirstLineEnd(original, pluginsBlock, newline)
        val updated = buildString {
            append(original.substring(0, insertionPoint))
            append("    ")
            append(CleanSkeletonTemplates.cleanAndroidSkeletonPluginLine(pluginVersion))
            append(newline)
            append(original.substring(insertionPoint))
        }
        // No CREATE option is needed because the regular-file check above has already confirmed
        // the file exists.
        Files.writeString(rootBuildFile, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    }

    /**
     * Renames the default theme function and shapes to the prefixed names in every .kt file under
     * ui, telemetry and starter; a folder that does not exist is skipped. For example, prefix
     * "Acme" gives "AcmeTheme" and "AcmeShapes".
     */
    private fun patchThemeNames(root: Path, resolvedThemePrefix: String) {
        val replacements = mapOf(
            CleanSkeletonTemplates.DEFAULT_THEME_FUNCTION to "${resolvedThemePrefix}Theme",
            CleanSkeletonTemplates.DEFAULT_THEME_SHAPES to "${resolvedThemePrefix}Shapes",
        )

        listOf(root.resolve("ui"), root.resolve("telemetry"), root.resolve("starter"))
            .filter(Files::isDirectory)
            .forEach { sourceRoot ->
                Files.walk(sourceRoot).use { paths ->
                    paths
                        .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".kt") }
                        .forEach { file ->
                            val original = Files.readString(file)
                            // Both replacements are plain substring replaces applied in map order,
                            // so the second one sees the output of the first.
                            var updated = original
                            replacements.forEach { (from, to) ->
                                updated = updated.replace(from, to)
                            }
                            // Only files that actually changed are rewritten, so untouched sources
                            // keep their timestamps.
                            if (updated != original) {
                                Files.writeString(file, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
                            }
                        }
                }
            }
    }

    /**
     * Sets four string constants in the build-logic config, each of which must be present or
     * GradleException is thrown, including the baseline profile namespace even when the profile
     * leaves the baseline module out. With packageName "com.example.app" the runner becomes
     * "com.example.app.test.IntegrationTestRunner" and the baseline namespace
     * "com.example.app.baselineprofile".
     */
    private fun patchBuildLogicConfig(root: Path, packageName: String) {
        val configFile = root.resolve(CleanSkeletonTemplates.BUILD_LOGIC_CONFIG_PATH)
        if (!Files.isRegularFile(configFile)) {
            throw GradleException(
                "Could not find copied build-logic config file: " +
                    CleanSkeletonTemplates.BUILD_LOGIC_CONFIG_PATH,
            )
        }
        val original = Files.readString(configFile)
        val assignments = listOf(
            "APPLICATION_ID" to packageName,
            "NAMESPACE" to packageName,
            "INTEGRATION_TEST_RUNNER" to "$packageName.test.IntegrationTestRunner",
            "BASELINE_PROFILE_NAMESPACE" to "$packageName.baselineprofile",
        )
        // fold passes the text through each replacement in turn, so every lookup runs on the
        // output of the previous one and all four edits end up in one write.
        val updated = assignments.fold(original) { content, (name, value) ->
            replaceRequiredStringConstant(
                content,
                name,
                value,
                CleanSkeletonTemplates.BUILD_LOGIC_CONFIG_PATH,
            )
        }
        Files.writeString(configFile, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    }

    /**
     * Edits the application convention plugin in a fixed order: product dependencies are stripped,
     * telemetry and starter dependencies are added or removed, the runner usage is rewritten, and
     * the baseline profile region is cut when that module is left out.
     */
    private fun patchApplicationConventionPlugin(
        root: Path,
        includeBaselineProfile: Boolean,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset,
    ) {
        val conventionPlugin = root.resolve(CleanSkeletonTemplates.APPLICATION_CONVENTION_PLUGIN_PATH)
        if (!Files.isRegularFile(conventionPlugin)) {
            throw GradleException(
                "Could not find copied convention plugin file: " +
                    CleanSkeletonTemplates.APPLICATION_CONVENTION_PLUGIN_PATH,
            )
        }
        val original = Files.readString(conventionPlugin)
        val newline = lineSeparator(original)
        // Every match of the product dependency pattern is removed no matter which options were
        // chosen.
        var updated = CleanSkeletonTemplates.productApplicationDependencyRegex.replace(original, "")
        updated = if (includeTelemetry) {
            ensureTelemetryApplicationDependency(updated, newline)
        } else {
            CleanSkeletonTemplates.telemetryApplicationDependencyRegex.replace(updated, "")
        }
        // Only CLEAN_DEMO keeps or adds the :starter:di dependency; every other preset has it
        // removed.
        updated = if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
            ensureApplicationDependency(updated, CleanSkeletonTemplates.starterApplicationDependencyRegex, ":starter:di", newline)
        } else {
            CleanSkeletonTemplates.starterApplicationDependencyRegex.replace(updated, "")
        }
        // Each runner usage match is replaced with a reference to
        // Config.TEST_INSTRUMENTATION_RUNNER.
        updated = CleanSkeletonTemplates.integrationRunnerUsageRegex.replace(
            updated,
            "testInstrumentationRunner = Config.TEST_INSTRUMENTATION_RUNNER",
        )
        // (?s) lets the non-greedy .*? span lines, so each region from a start marker to the
        // nearest end marker is removed, together with the markers and the whitespace before them;
        // if there are no markers, nothing changes.
        if (!includeBaselineProfile) {
            updated = Regex(
                "(?s)\\s*/\\* BASELINE_PROFILE_START \\*/.*?/\\* BASELINE_PROFILE_END \\*/",
            ).replace(updated, "")
        }
        Files.writeString(conventionPlugin, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    }

    private fun ensureTelemetryApplicationDependency(content: String, newline: String): String =
        ensureApplicationDependency(content, CleanSkeletonTemplates.telemetryApplicationDependencyRegex, ":telemetry:di", newline)

    /**
     * Returns the content unchanged if the dependency already matches, so the step is idempotent.
     * Otherwise the new line goes right under the exact utils line, which has sixteen spaces of
     * indent and must be followed by the file's newline or GradleException is thrown. With
     * telemetry and CLEAN_DEMO both on, telemetry is inserted first and starter second, each
     * directly under utils, so :starter:di ends up above :telemetry:di.
     */
    private fun ensureApplicationDependency(content: String, dependencyRegex: Regex, modulePath: String, newline: String): String {
        if (dependencyRegex.containsMatchIn(content)) return content
        val dependencyLine = "                add(\"implementation\", project(\":utils\"))"
        val insertionPoint = content.indexOf(dependencyLine + newline)
        if (insertionPoint == -1) {
            throw GradleException(
                "Could not find utils dependency in " +
                    CleanSkeletonTemplates.APPLICATION_CONVENTION_PLUGIN_PATH,
            )
        }
        // Offset just past the anchor line and its line break, so the new line starts on a line of
        // its own.
        val afterInsertion = insertionPoint + dependencyLine.length + newline.length
        return buildString {
            append(content.substring(0, afterInsertion))
            append("                add(\"implementation\", project(\"$modulePath\"))")
            append(newline)
            append(content.substring(afterInsertion))
        }
    }

    /**
     * The architecture test module gets its namespace, package declarations and folder moved in
     * that order; the package text is rewritten before the folder moves, and the folder moves from
     * the template package to the chosen one.
     */
    private fun patchArchTestPackage(root: Path, archTestPackage: String) {
        val archTestBuildFile = root.resolve(CleanSkeletonTemplates.ARCH_TEST_BUILD_GRADLE_PATH)
        patchNamespaceAssignment(archTestBuildFile, CleanSkeletonTemplates.ARCH_TEST_BUILD_GRADLE_PATH, archTestPackage)

        // Every .kt file under archtest/src is rewritten, which covers all source sets; the folder
        // must exist or patchKotlinPackageDeclarations throws.
        val archTestSource = root.resolve("archtest/src")
        patchKotlinPackageDeclarations(archTestSource, archTestPackage)

        val archTestRoot = root.resolve("archtest")
        relocatePackage(archTestRoot, KOTLIN_SOURCE_ROOTS, TEMPLATE_ARCH_TEST_PACKAGE, archTestPackage)
    }

    /**
     * The baseline profile package is the app package plus ".baselineprofile". Its PACKAGE_NAME
     * constants get the app package itself, because they name the app being profiled and not the
     * profile module.
     */
    private fun patchBaselineProfile(root: Path, packageName: String) {
        val baselineProfilePackage = "$packageName.baselineprofile"
        val baselineBuildFile = root.resolve(CleanSkeletonTemplates.BASELINE_PROFILE_BUILD_GRADLE_PATH)
        patchNamespaceAssignment(baselineBuildFile, CleanSkeletonTemplates.BASELINE_PROFILE_BUILD_GRADLE_PATH, baselineProfilePackage)

        val baselineMainSource = root.resolve("baselineprofile/src/main/java")
        patchKotlinPackageDeclarations(baselineMainSource, baselineProfilePackage)

        val baselineRoot = root.resolve("baselineprofile")
        relocatePackage(baselineRoot, KOTLIN_SOURCE_ROOTS, TEMPLATE_BASELINE_PROFILE_PACKAGE, baselineProfilePackage)

        // The walk still works after the move above, because relocation only changes folders
        // inside src/main/java.
        patchPackageNameConstants(baselineMainSource, packageName)

        // The prefix is the app package in slash form between "L" and "/": "com.example.app"
        // becomes "Lcom/example/app/".
        patchOptionalStringConstantInSources(
            baselineMainSource,
            "APP_PROFILE_PREFIX",
            "L${packageName.replace('.', '/')}/",
        )
    }

    /**
     * Keeps group 1 of the namespace match, the text before the value, and puts the quoted
     * namespace after it; a file without the assignment throws.
     */
    private fun patchNamespaceAssignment(file: Path, filePath: String, namespace: String) {
        if (!Files.isRegularFile(file)) {
            throw GradleException("Could not find copied Gradle file: $filePath")
        }
        val original = Files.readString(file)
        val updated = replaceRequiredAssignment(original, CleanSkeletonTemplates.namespaceAssignment, "namespace", filePath, namespace)
        Files.writeString(file, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
    }

    /**
     * Each match of the package declaration pattern in every .kt file under the tree becomes the
     * same declaration, so files in nested folders get the same package as top-level ones.
     */
    private fun patchKotlinPackageDeclarations(sourceRoot: Path, packageName: String) {
        if (!Files.isDirectory(sourceRoot)) {
            throw GradleException("Could not find copied Kotlin source folder: $sourceRoot")
        }

        Files.walk(sourceRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".kt") }
                .forEach { file ->
                    val original = Files.readString(file)
                    val updated = CleanSkeletonTemplates.packageDeclarationRegex.replace(
                        original,
                        "package $packageName",
                    )
                    if (updated != original) {
                        Files.writeString(file, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
                    }
                }
        }
    }

    /**
     * There is no existence check here; the only caller runs it after
     * patchKotlinPackageDeclarations has checked the same folder.
     */
    private fun patchPackageNameConstants(sourceRoot: Path, packageName: String) {
        Files.walk(sourceRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".kt") }
                .forEach { file ->
                    val original = Files.readString(file)
                    val updated = replaceOptionalStringConstant(original, "PACKAGE_NAME", packageName)
                    if (updated != original) {
                        Files.writeString(file, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
                    }
                }
        }
    }

    /**
     * Files.writeString with no options creates, truncates and writes, so it overwrites the file
     * like the explicit options used elsewhere.
     */
    private fun patchOptionalStringConstantInSources(sourceRoot: Path, constantName: String, value: String) {
        Files.walk(sourceRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".kt") }
                .forEach { file ->
                    val original = Files.readString(file)
                    val updated = replaceOptionalStringConstant(original, constantName, value)
                    if (updated != original) Files.writeString(file, updated)
                }
        }
    }

    /**
     * Throws when the pattern is absent; otherwise every match keeps its group 1 prefix and gets
     * the quoted value. The lambda form of replace uses the returned text literally, so "$" or "\"
     * in the value is not read as a group reference.
     */
    private fun replaceRequiredAssignment(
        content: String,
        regex: Regex,
        assignmentName: String,
        filePath: String,
        value: String,
    ): String {
        if (!regex.containsMatchIn(content)) {
            throw GradleException("Could not find $assignmentName assignment in $filePath")
        }
        return regex.replace(content) { match -> "${match.groupValues[1]}\"$value\"" }
    }

    /**
     * Same contract as replaceRequiredAssignment, but the pattern comes from constStringRegex for
     * the named constant, and the error names the constant.
     */
    private fun replaceRequiredStringConstant(
        content: String,
        constantName: String,
        value: String,
        filePath: String,
    ): String {
        val regex = CleanSkeletonTemplates.constStringRegex(constantName)
        if (!regex.containsMatchIn(content)) {
            throw GradleException("Could not find $constantName constant in $filePath")
        }
        return regex.replace(content) { match -> "${match.groupValues[1]}\"$value\"" }
    }

    /**
     * Optional variant: when the constant is absent, replace returns the text unchanged, so
     * callers can run it over every file without checks.
     */
    private fun replaceOptionalStringConstant(content: String, constantName: String, value: String): String {
        val regex = CleanSkeletonTemplates.constStringRegex(constantName)
        return regex.replace(content) { match -> "${match.groupValues[1]}\"$value\"" }
    }

    /**
     * Ensures the build-logic includeBuild first and then the module includes; the file is written
     * only if either step changed it.
     */
    private fun patchSettingsFile(
        root: Path,
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset,
    ) {
        val settingsFile = root.resolve("settings.gradle.kts")
        if (!Files.isRegularFile(settingsFile)) {
            throw GradleException("Failed to find required settings.gradle.kts in ${root.toAbsolutePath()}")
        }
        val original = Files.readString(settingsFile)
        val newline = lineSeparator(original)
        val withIncludedBuild = ensureIncludedBuildInPluginManagement(original, newline)
        val updated = ensureModuleIncludes(withIncludedBuild, newline, profile, includeTelemetry, architecturePreset)
        if (updated != original) {
            Files.writeString(settingsFile, updated, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
        }
    }

    /**
     * Looks for includeBuild only inside pluginManagement, so a matching call elsewhere in
     * settings still leads to an insertion as the block's first line.
     */
    private fun ensureIncludedBuildInPluginManagement(content: String, newline: String): String {
        val pluginManagement = findBlock(content, "pluginManagement", "settings.gradle.kts")
            ?: throw GradleException("Failed to find pluginManagement block in settings.gradle.kts")
        val block = content.substring(pluginManagement.first, pluginManagement.last + 1)
        if (CleanSkeletonTemplates.includeBuildRegex.containsMatchIn(block)) return content
        val insertionPoint = blockFirstLineEnd(content, pluginManagement, newline)
        return buildString {
            append(content.substring(0, insertionPoint))
            append("    includeBuild(\"build-logic\")")
            append(newline)
            append(content.substring(insertionPoint))
        }
    }

    /**
     * Appends an include line for each required module that is missing, keeping the order of
     * moduleIncludes; existing includes match even with whitespace inside the parentheses. For
     * example, with required [":app", ":ui"] and only include(":app") present, just include(":ui")
     * is appended.
     */
    private fun ensureModuleIncludes(
        content: String,
        newline: String,
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset,
    ): String {
        val requiredIncludes = CleanSkeletonTemplates.moduleIncludes(profile, includeTelemetry, architecturePreset)
        val missingIncludes = requiredIncludes.filter { module ->
            val includeRegex = Regex("""include\(\s*"$module"\s*\)""")
            !includeRegex.containsMatchIn(content)
        }
        if (missingIncludes.isEmpty()) return content

        return buildString {
            append(content)
            // Without this, the first new include would join the last line of a file that has no
            // final line break.
            if (!content.endsWith(newline)) append(newline)
            missingIncludes.forEach { module ->
                append("include(\"$module\")")
                append(newline)
            }
        }
    }

    /**
     * Rewrites the template shared package in the shared modules, plus telemetry and the starter
     * modules when they are chosen, and then moves their package folders. Folders that do not
     * exist are skipped. Files.walk recurses, so a module's nested submodules also get the text
     * replacement.
     */
    private fun patchSharedPackage(
        root: Path,
        sharedPackage: String,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset,
    ) {
        val modules = buildList {
            add("ui")
            add("utils")
            add("nav")
            if (includeTelemetry) add("telemetry")
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                addAll(listOf("starter/data", "starter/domain", "starter/presentation", "starter/di"))
            }
        }
        modules.forEach { module ->
            val moduleRoot = root.resolve(module)
            if (Files.isDirectory(moduleRoot)) {
                Files.walk(moduleRoot).use { paths ->
                    paths
                        .filter { file ->
                            Files.isRegularFile(file) &&
                                PACKAGE_BEARING_EXTENSIONS.any { file.fileName.toString().endsWith(it) }
                        }
                        .forEach { file ->
                            val original = Files.readString(file)
                            // This is a plain substring replacement, so every occurrence changes,
                            // including inside longer names. With sharedPackage "com.acme",
                            // "com.solmera.ui.theme" becomes "com.acme.ui.theme".
                            val updated = original.replace(TEMPLATE_SHARED_PACKAGE, sharedPackage)
                            // Only files whose text changed are rewritten.
                            if (updated != original) Files.writeString(file, updated)
                        }
                }
                // This looks only at moduleRoot/src/..., so nested submodules need their own
                // relocation call, as done for telemetry below.
                relocatePackageRoots(moduleRoot, sharedPackage)
            }
        }
        // The telemetry walk above rewrote its submodules' sources too; their folders move here.
        // The first include is :telemetry itself, already moved above.
        if (includeTelemetry) {
            // Include paths become folders by dropping the leading colon and turning the rest into
            // slashes, so ":a:b" resolves to root/a/b.
            CleanSkeletonTemplates.telemetryModuleIncludes.drop(1).forEach { include ->
                relocatePackageRoots(root.resolve(include.removePrefix(":").replace(':', '/')), sharedPackage)
            }
        }
    }

    private fun relocatePackageRoots(moduleRoot: Path, sharedPackage: String) {
        relocatePackage(moduleRoot, KOTLIN_SOURCE_ROOTS, TEMPLATE_SHARED_PACKAGE, sharedPackage)
    }

    /**
     * For each source root, moves the files under the old package's folder to the new package's
     * folder and keeps their relative layout. For example, from "a.b" to "c.d",
     * src/main/java/a/b/x/F.kt becomes src/main/java/c/d/x/F.kt, and a is removed if it is left
     * empty.
     */
    private fun relocatePackage(
        moduleRoot: Path,
        sourceRoots: List<String>,
        fromPackage: String,
        toPackage: String,
    ) {
        sourceRoots.forEach { sourceRoot ->
            val source = moduleRoot.resolve(sourceRoot)
            val fromPath = source.resolve(fromPackage.replace('.', '/'))
            if (!Files.isDirectory(fromPath)) return@forEach
            val toPath = source.resolve(toPackage.replace('.', '/'))
            // Identical packages resolve to the same folder, and moving it onto itself would be
            // pointless.
            if (toPath == fromPath) return@forEach
            // Files go through a staging folder so the target package may lie inside the old one.
            val staging = Files.createTempDirectory(source, "clean-skeleton-relocate")
            try {
                moveRegularFiles(fromPath, staging)
                // All regular files are already in staging, so this removes the old package folder
                // and whatever directory tree is left under it.
                deleteRecursively(fromPath)
                // Removes now-empty parents up to, but not including, the source root; when the
                // new package lies inside the old one, the old folder is recreated by the next
                // move.
                pruneEmptyDirectories(fromPath.parent, source)
                moveRegularFiles(staging, toPath)
            } finally {
                deleteRecursively(staging)
            }
        }
    }

    /**
     * Climbs from the given folder, deleting each empty directory, and stops at stopAt, at the
     * first folder that still has children, at a path that is not a directory, or at the
     * filesystem root. A null start does nothing.
     */
    private fun pruneEmptyDirectories(from: Path?, stopAt: Path) {
        if (from == null) return
        var current: Path = from
        while (current != stopAt && Files.isDirectory(current)) {
            Files.newDirectoryStream(current).use { children ->
                if (children.iterator().hasNext()) return
            }
            val parent = current.parent ?: return
            Files.deleteIfExists(current)
            current = parent
        }
    }

    /**
     * Each file keeps its path relative to from; REPLACE_EXISTING lets it overwrite a file of the
     * same name at the destination.
     */
    private fun moveRegularFiles(from: Path, to: Path) {
        Files.walk(from).use { files ->
            files.filter(Files::isRegularFile).forEach { file ->
                val destination = to.resolve(from.relativize(file).toString())
                Files.createDirectories(destination.parent)
                Files.move(file, destination, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * Reverse natural order puts a folder's contents before the folder itself, because longer
     * paths sort after their prefixes, so each directory is empty when it is deleted.
     */
    private fun deleteRecursively(root: Path) {
        if (!Files.exists(root)) return
        Files.walk(root).use { paths ->
            paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
        }
    }

    /**
     * Writes the app module's sources and resources from scratch: MainActivity wraps StarterApp in
     * the prefixed theme imported from the shared package, StarterApp depends on the preset,
     * CLEAN_DEMO also gets an Application class registered in the manifest, and strings.xml and
     * themes.xml supply the resources the manifest and shell use. Every file is overwritten.
     */
    private fun writeAppShell(
        root: Path,
        packageName: String,
        sharedPackage: String,
        themePrefix: String,
        architecturePreset: ArchitecturePreset,
    ) {
        // The package folder mirrors packageName: "com.example.app" becomes
        // app/src/main/java/com/example/app.
        val packageDirectory = root.resolve("app/src/main/java/${packageName.replace('.', '/')}")
        Files.createDirectories(packageDirectory)
        writeGeneratedFile(
            packageDirectory.resolve("MainActivity.kt"),
            """
            package $packageName

            import android.os.Bundle
            import androidx.activity.ComponentActivity
            import androidx.activity.compose.setContent
            import androidx.activity.enableEdgeToEdge
            import $sharedPackage.ui.theme.${themePrefix}Theme

            /** Hosts the generated Compose application. */
            class MainActivity : ComponentActivity() {
                override fun onCreate(savedInstanceState: Bundle?) {
                    super.onCreate(savedInstanceState)
                    enableEdgeToEdge()
                    setContent {
                        ${themePrefix}Theme {
                            StarterApp()
                        }
                    }
                }
            }
            """.trimIndent() + "\n",
        )
        writeGeneratedFile(
            packageDirectory.resolve("StarterApp.kt"),
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                cleanDemoApp(packageName, sharedPackage)
            } else {
                appShell(packageName)
            },
        )
        if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
            writeGeneratedFile(packageDirectory.resolve("StarterApplication.kt"), starterApplication(packageName, sharedPackage))
        }
        // The attribute is interpolated before trimIndent runs: its twenty leading spaces minus
        // the twelve-space common indent leave eight, matching the other application attributes.
        val applicationName = if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
            "\n                    android:name=\".StarterApplication\""
        } else {
            ""
        }
        writeGeneratedFile(
            root.resolve("app/src/main/AndroidManifest.xml"),
            """
            <?xml version="1.0" encoding="utf-8"?>
            <manifest xmlns:android="http://schemas.android.com/apk/res/android">
                <application
                    android:allowBackup="false"
                    android:label="@string/app_name"$applicationName
                    android:supportsRtl="true"
                    android:theme="@style/AppTheme">
                    <activity
                        android:name=".MainActivity"
                        android:exported="true">
                        <intent-filter>
                            <action android:name="android.intent.action.MAIN" />
                            <category android:name="android.intent.category.LAUNCHER" />
                        </intent-filter>
                    </activity>
                </application>
            </manifest>
            """.trimIndent() + "\n",
        )
        // app_name is the theme prefix. app_ready_message is written only for APP_SHELL, the
        // preset whose generated StarterApp reads it through R.string.
        writeGeneratedFile(
            root.resolve("app/src/main/res/values/strings.xml"),
            """
            <?xml version="1.0" encoding="utf-8"?>
            <resources>
                <string name="app_name">$themePrefix</string>
                ${if (architecturePreset == ArchitecturePreset.APP_SHELL) {
                    "<string name=\"app_ready_message\">Your Android skeleton is ready.</string>"
                } else {
                    ""
                }}
            </resources>
            """.trimIndent() + "\n",
        )
        // Defines the AppTheme style that the generated manifest references from the application
        // element.
        writeGeneratedFile(
            root.resolve("app/src/main/res/values/themes.xml"),
            """
            <?xml version="1.0" encoding="utf-8"?>
            <resources>
                <style name="AppTheme" parent="android:style/Theme.Material.Light.NoActionBar">
                    <item name="android:fontFamily">sans</item>
                    <item name="android:windowLightStatusBar">true</item>
                </style>
            </resources>
            """.trimIndent() + "\n",
        )
    }

    /**
     * Resolves StarterViewModel through Koin and passes it to StarterScreen, both imported from
     * the shared package's starter.presentation, where patchSharedPackage has moved the starter
     * sources.
     */
    private fun cleanDemoApp(packageName: String, sharedPackage: String): String =
        """
        package $packageName

        import androidx.compose.runtime.Composable
        import androidx.compose.ui.Modifier
        import $sharedPackage.starter.presentation.StarterScreen
        import $sharedPackage.starter.presentation.StarterViewModel
        import org.koin.compose.viewmodel.koinViewModel

        /** Renders the generated clean-architecture demo. */
        @Composable
        fun StarterApp(modifier: Modifier = Modifier) {
            val viewModel = koinViewModel<StarterViewModel>()
            StarterScreen(viewModel = viewModel, modifier = modifier)
        }
        """.trimIndent() + "\n"

    /**
     * Starts Koin with starterModule when the application is created; the manifest names this
     * class only for CLEAN_DEMO, so the injection is set up before MainActivity asks for the view
     * model.
     */
    private fun starterApplication(packageName: String, sharedPackage: String): String =
        """
        package $packageName

        import android.app.Application
        import $sharedPackage.starter.di.starterModule
        import org.koin.android.ext.koin.androidContext
        import org.koin.core.context.startKoin

        /** Initializes dependency injection for the generated starter application. */
        class StarterApplication : Application() {
            override fun onCreate() {
                super.onCreate()
                startKoin {
                    androidContext(this@StarterApplication)
                    modules(starterModule)
                }
            }
        }
        """.trimIndent() + "\n"

    /**
     * Shell variant with no dependency injection: a centred headline inside a Scaffold that pads
     * content by the safeDrawing insets. It reads app_ready_message, which strings.xml defines
     * only for APP_SHELL.
     */
    private fun appShell(packageName: String): String =
        """
        package $packageName

        import androidx.compose.foundation.layout.Box
        import androidx.compose.foundation.layout.PaddingValues
        import androidx.compose.foundation.layout.fillMaxSize
        import androidx.compose.foundation.layout.padding
        import androidx.compose.foundation.layout.safeDrawing
        import androidx.compose.material3.MaterialTheme
        import androidx.compose.material3.Scaffold
        import androidx.compose.material3.Surface
        import androidx.compose.material3.Text
        import androidx.compose.runtime.Composable
        import androidx.compose.ui.Alignment
        import androidx.compose.ui.Modifier
        import androidx.compose.ui.res.stringResource

        /** Renders the generated application shell. */
        @Composable
        fun StarterApp(modifier: Modifier = Modifier) {
            StarterScreenTemplate(modifier = modifier) { contentPadding ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(contentPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.app_ready_message),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
            }
        }

        /** Provides the adaptive scaffold used by the application shell. */
        @Composable
        fun StarterScreenTemplate(
            modifier: Modifier = Modifier,
            content: @Composable (PaddingValues) -> Unit,
        ) {
            Surface(modifier = modifier.fillMaxSize()) {
                Scaffold(
                    content = content,
                    contentWindowInsets = androidx.compose.foundation.layout.WindowInsets.safeDrawing,
                )
            }
        }
        """.trimIndent() + "\n"

    /**
     * Template package names searched in copied sources: the shared one is replaced as text and as
     * a folder, while the other two are only used as the old folders that relocatePackage moves.
     */
    private const val TEMPLATE_SHARED_PACKAGE = "com.solmera"
    private const val TEMPLATE_ARCH_TEST_PACKAGE = "com.solmera.archtest"
    private const val TEMPLATE_BASELINE_PROFILE_PACKAGE = "com.solmera.goteverything.baselineprofile"

    /**
     * Files with these extensions get the shared-package text replacement; other files in the
     * shared modules are left as they are.
     */
    private val PACKAGE_BEARING_EXTENSIONS = listOf(".kt", ".kts", ".stability")

    /**
     * Creates missing parent folders and overwrites any existing file at the path.
     */
    private fun writeGeneratedFile(path: Path, content: String) {
        Files.createDirectories(path.parent)
        Files.writeString(
            path,
            content,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )
    }

    /**
     * Finds the first match of the name followed by optional whitespace and "{", then counts
     * braces from that brace until depth returns to zero, and returns the range from the opening
     * to the matching closing brace. It returns null when the name is absent and throws when the
     * braces never close. Braces inside strings or comments are counted too; for "plugins { a { }
     * }" the depth goes 1, 2, 1, 0, ending on the last brace.
     */
    private fun findBlock(content: String, blockName: String, parseErrorPath: String): IntRange? {
        val start = Regex("""\b${Regex.escape(blockName)}\s*\{""").find(content)?.range ?: return null
        // The match begins at the name, so the brace it matched is found by searching forward from
        // there.
        val openBrace = content.indexOf('{', start.first)
        var depth = 0
        // drop skips every index before the opening brace, so the first character counted is that
        // brace and depth becomes 1.
        content.indices.drop(openBrace).forEach { index ->
            when (content[index]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return openBrace..index
                }
            }
        }
        throw GradleException("Failed to parse $blockName block in $parseErrorPath")
    }

    /**
     * A single CRLF anywhere makes the whole file count as CRLF; otherwise LF is used.
     */
    private fun lineSeparator(text: String): String = if (text.contains("\r\n")) "\r\n" else "\n"

    /**
     * Returns the index just after the first line break inside the block, or just after "{" when
     * the block has no line break before its closing brace. For "plugins {\n  id(x)\n}" with the
     * brace at index 8, the break is at 9 and the result is 10.
     */
    private fun blockFirstLineEnd(text: String, block: IntRange, newline: String): Int {
        val firstLineBreak = text.indexOf(newline, block.first)
        return if (firstLineBreak == -1 || firstLineBreak > block.last) block.first + 1 else firstLineBreak + newline.length
    }
}
