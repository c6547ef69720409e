/*
 * Turns the extension's settings into a generated project skeleton in the target root. The task
 * action first validates every input, filling defaults for anything left blank. It then builds a
 * copy plan from the templates. A dry run only logs that plan. Otherwise the action checks that
 * the plan can be written, copies the templates, patches the copied files, optionally sets up the
 * Git hooks, and writes the manifest. The order matters: the pinned plugin version is read before
 * the copy writes into the tree, and the manifest is written only after every earlier step has
 * succeeded.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.skeleton.CleanSkeletonGitConfigurator
import com.solmera.cleanandroidskeleton.skeleton.CleanSkeletonPatcher
import com.solmera.cleanandroidskeleton.skeleton.CleanSkeletonTemplateCopier
import com.solmera.cleanandroidskeleton.skeleton.CleanSkeletonTemplates
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/** Copies clean-android-skeleton `starter/` into the root project and patches Gradle files. */
@DisableCachingByDefault(
    because = "Writes generated sources into the consuming project tree; outputs are not relocatable build artifacts.",
)
internal abstract class GenerateCleanAndroidSkeletonTask : DefaultTask() {
    /**
     * Optional for Gradle, so an unset value reaches the task's own message naming the -P flag.
     */
    @get:Input
    @get:Optional
    abstract val applicationPackage: Property<String>

    @get:Input
    @get:Optional
    abstract val sharedPackage: Property<String>

    @get:Input
    @get:Optional
    abstract val themePrefix: Property<String>

    @get:Input
    @get:Optional
    abstract val archTestPackage: Property<String>

    @get:Input abstract val profile: Property<SkeletonProfile>

    @get:Input abstract val architecturePreset: Property<ArchitecturePreset>

    @get:Input abstract val demoStorage: Property<DemoStorage>

    @get:Input abstract val includeTelemetry: Property<Boolean>

    @get:Input abstract val configureGitHooks: Property<Boolean>

    @get:Input abstract val dryRun: Property<Boolean>

    @get:Input abstract val overwriteExisting: Property<Boolean>

    /**
     * Marked internal, so Gradle does not track the target tree or the template override as task
     * inputs. Up-to-date checks therefore ignore them.
     */
    @get:Internal abstract val targetRoot: DirectoryProperty

    @get:Internal abstract val templateDirectoryOverride: DirectoryProperty

    @TaskAction
    fun generate() {
        // A blank or whitespace-only value counts as unset. Both cases fail with a message that
        // names the -P flag.
        val appPackage = applicationPackage.orNull?.trim()?.takeIf { it.isNotEmpty() } ?: throw GradleException(
            "Missing required Gradle property cleanSkeletonApplicationPackage. " +
                "Run with -PcleanSkeletonApplicationPackage=com.example.app.",
        )
        validatePackageName(appPackage, "cleanSkeletonApplicationPackage")

        // When no shared package is given, it falls back to the already-validated application
        // package. Validating again here only matters for an explicit value, and the error then
        // names the shared-package property.
        val sharePackage = sharedPackage.orNull?.trim()?.takeIf { it.isNotEmpty() } ?: appPackage
        validatePackageName(sharePackage, "cleanSkeletonSharedPackage")

        val theme = themePrefix.orNull?.trim()?.takeIf { it.isNotEmpty() } ?: CleanSkeletonTemplates.DEFAULT_THEME_PREFIX
        if (!CleanSkeletonTemplates.themePrefixRegex.matches(theme)) {
            throw GradleException(
                "Invalid cleanSkeletonThemePrefix '$theme'. " +
                    "Use a Kotlin identifier prefix such as MyApp.",
            )
        }

        // Same blank-means-default rule as above. The default is validated too, so a bad default
        // constant would also fail here.
        val archPackage =
            archTestPackage.orNull?.trim()?.takeIf { it.isNotEmpty() }
                ?: CleanSkeletonTemplates.DEFAULT_ARCH_TEST_PACKAGE
        validatePackageName(archPackage, "cleanSkeletonArchTestPackage")

        val telemetry = includeTelemetry.getOrElse(false)
        val skeletonProfile = profile.getOrElse(SkeletonProfile.STANDARD)
        val preset = architecturePreset.getOrElse(ArchitecturePreset.CLEAN_DEMO)
        val storage = demoStorage.getOrElse(DemoStorage.IN_MEMORY)
        // IN_MEMORY is the default, so an unset storage never trips this check. For example,
        // APP_SHELL with ROOM throws, while APP_SHELL with no storage set passes.
        if (preset == ArchitecturePreset.APP_SHELL && storage != DemoStorage.IN_MEMORY) {
            throw GradleException(
                "cleanSkeletonDemoStorage only applies to the clean-demo architecture preset.",
            )
        }
        val root = targetRoot.get().asFile.toPath()
        // Only the plan receives the package names. The later copy receives just the
        // module-selection flags, and the packages are applied afterwards by the patcher.
        val plan = CleanSkeletonTemplateCopier.planTemplates(
            classLoader = javaClass.classLoader,
            templateDirectoryOverride = templateDirectoryOverride.orNull?.asFile?.toPath(),
            targetRoot = root,
            applicationPackage = appPackage,
            sharedPackage = sharePackage,
            archTestPackage = archPackage,
            includeTelemetry = telemetry,
            profile = skeletonProfile,
            architecturePreset = preset,
            demoStorage = storage,
        )
        // Returns before verifyCanWrite. A dry run therefore never fails on existing files and
        // writes nothing, not even the manifest.
        if (dryRun.getOrElse(false)) {
            logger.lifecycle(plan.render())
            return
        }
        // Runs before any write, so a refused overwrite leaves the tree untouched.
        plan.verifyCanWrite(overwriteExisting = overwriteExisting.getOrElse(false))

        // Read before copyTemplates, so the result reflects the root build file as it stood before
        // generation. It is null when that file is absent or holds no match.
        val pluginVersion = readPinnedPluginVersion(root)

        CleanSkeletonTemplateCopier.copyTemplates(
            classLoader = javaClass.classLoader,
            templateDirectoryOverride = templateDirectoryOverride.orNull?.asFile?.toPath(),
            targetRoot = root,
            includeTelemetry = telemetry,
            profile = skeletonProfile,
            architecturePreset = preset,
            demoStorage = storage,
        )
        // Must follow the copy because it edits the files the copy just placed.
        CleanSkeletonPatcher.patch(
            root = root,
            packageName = appPackage,
            themePrefix = theme,
            archTestPackage = archPackage,
            includeTelemetry = telemetry,
            sharedPackage = sharePackage,
            profile = skeletonProfile,
            architecturePreset = preset,
            pluginVersion = pluginVersion,
        )
        if (configureGitHooks.getOrElse(false)) {
            CleanSkeletonGitConfigurator.configure(root, logger)
        }
        // Gets the same profile, packages, preset and storage used to plan and copy.
        plan.writeManifest(skeletonProfile, appPackage, sharePackage, preset, storage)
        printSuccess(skeletonProfile, preset, storage, telemetry)
    }

    /**
     * Shared by all three package checks. The property name is only used to make the error message
     * point at the right -P flag.
     */
    private fun validatePackageName(packageName: String, propertyName: String) {
        if (!CleanSkeletonTemplates.packageNameRegex.matches(packageName)) {
            throw GradleException(
                "Invalid $propertyName '$packageName'. " +
                    "Use a lowercase dotted package such as com.example.app.",
            )
        }
    }

    private fun printSuccess(
        profile: SkeletonProfile,
        architecturePreset: ArchitecturePreset,
        demoStorage: DemoStorage,
        includeTelemetry: Boolean,
    ) {
        // A disabled module leaves an empty interpolation, which shows up as a blank line in the
        // printed summary.
        val archTestModule = if (profile.includeArchitectureTests) "- archtest/" else ""
        val baselineModule = if (profile.includeBaselineProfile) "- baselineprofile/" else ""
        // The newline and twelve spaces match the raw string's own indent. trimIndent runs after
        // interpolation, so it strips that indent and "- telemetry/" lines up with the other
        // entries.
        val telemetryModule = if (includeTelemetry) "\n            - telemetry/" else ""
        // The enum name is lowercased and hyphenated for display. For example, IN_MEMORY becomes
        // "in-memory" and DATASTORE becomes "datastore".
        val demoModule =
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                "- starter/ clean-architecture demo (${demoStorage.name.lowercase().replace('_', '-')})"
            } else {
                ""
            }
        logger.lifecycle(
            """
            Clean Android skeleton generated successfully.

            Created:
            - gradle/libs.versions.toml
            - .gitattributes
            - .editorconfig
            - config/detekt/detekt.yml
            - build.gradle.kts
            - .githooks/pre-commit
            - .gitignore
            - ui/
            - utils/
            - nav/
            $archTestModule
            $baselineModule
            - build-logic/
            - app shell$telemetryModule
            $demoModule
            - .clean-android-skeleton/manifest.json
            """.trimIndent(),
        )
    }

    private fun readPinnedPluginVersion(root: Path): String? {
        val build = root.resolve(CleanSkeletonTemplates.ROOT_BUILD_GRADLE_PATH)
        if (!Files.isRegularFile(build)) {
            return null
        }
        val text = Files.readString(build)
        // Takes capture group 1 of the first match only. If the regex finds nothing, the safe
        // calls return null rather than throwing.
        return CleanSkeletonTemplates.cleanAndroidSkeletonPluginVersionRegex
            .find(text)
            ?.groupValues
            ?.get(1)
    }
}
