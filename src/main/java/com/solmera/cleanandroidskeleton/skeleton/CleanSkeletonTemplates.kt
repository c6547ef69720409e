/*
 * Describes which template files and directories a skeleton generator must find and copy, where
 * each one lands in the generated project, and which Gradle modules that project includes. It also
 * holds regexes for finding and rewriting parts of generated build and source files. The three
 * list builders, requiredTemplates, directoryCopies and moduleIncludes, branch on the same inputs
 * in the same order. They start from a base set, add archtest and baselineprofile by profile
 * flags, add telemetry by flag, and add starter parts only for CLEAN_DEMO. Their one-argument
 * overloads use SkeletonProfile.PRODUCTION with the APP_SHELL and IN_MEMORY defaults.
 */
package com.solmera.cleanandroidskeleton.skeleton

import com.solmera.cleanandroidskeleton.ArchitecturePreset
import com.solmera.cleanandroidskeleton.DemoStorage
import com.solmera.cleanandroidskeleton.SkeletonProfile

internal object CleanSkeletonTemplates {
    const val ANCHOR_TEMPLATE = "libs.versions.toml"
    const val DOTFILE_MIRROR_ROOT = "__skeleton_dotfiles__"
    const val DEFAULT_THEME_PREFIX = "App"
    const val DEFAULT_THEME_FUNCTION = "GotEverythingTheme"
    const val DEFAULT_THEME_SHAPES = "GotEverythingShapes"
    const val DEFAULT_ARCH_TEST_PACKAGE = "com.solmera.archtest"
    const val THEME_FILE_PATH = "ui/src/main/java/com/solmera/ui/theme/Theme.kt"
    const val SHAPES_FILE_PATH = "ui/src/main/java/com/solmera/ui/theme/Shapes.kt"
    const val ROOT_BUILD_GRADLE_PATH = "build.gradle.kts"
    const val CLEAN_ANDROID_SKELETON_PLUGIN_LINE = """id("io.github.sarimmehdi.clean-android-skeleton")"""

    /**
     * A null or blank version gives the bare plugin line, so "  " counts as no version. Otherwise
     * the version is appended in quotes: "1.2.0" gives the id line followed by version "1.2.0".
     */
    fun cleanAndroidSkeletonPluginLine(version: String?): String =
        if (version.isNullOrBlank()) {
            CLEAN_ANDROID_SKELETON_PLUGIN_LINE
        } else {
            """$CLEAN_ANDROID_SKELETON_PLUGIN_LINE version "$version""""
        }

    /**
     * Group 1 captures the version text, so it reads back what cleanAndroidSkeletonPluginLine
     * writes with a version. The pattern allows any whitespace around the parentheses and the
     * version keyword, and the version itself cannot contain a quote.
     */
    val cleanAndroidSkeletonPluginVersionRegex =
        Regex("""id\(\s*"io\.github\.sarimmehdi\.clean-android-skeleton"\s*\)\s*version\s*"([^"]+)"""")
    const val APPLICATION_CONVENTION_PLUGIN_PATH =
        "build-logic/convention/src/main/kotlin/convention/AndroidApplicationConventionPlugin.kt"
    const val BUILD_LOGIC_CONFIG_PATH =
        "build-logic/convention/src/main/kotlin/convention/utils/Config.kt"
    const val ARCH_TEST_BUILD_GRADLE_PATH = "archtest/build.gradle.kts"
    const val BASELINE_PROFILE_BUILD_GRADLE_PATH = "baselineprofile/build.gradle.kts"
    /**
     * Needs at least two dot-separated segments, each starting with a lowercase letter. For
     * example, "com.example.app" matches, while "app" and "Com.example" have no full match.
     */
    val packageNameRegex = Regex("""[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+""")
    /**
     * Must start with an uppercase letter and use only ASCII letters and digits after it. "App"
     * fits, but "app" and "My-App" do not fully match.
     */
    val themePrefixRegex = Regex("""[A-Z][A-Za-z0-9]*""")
    /**
     * Stops at the closing parenthesis, so it finds the plugin id whether or not a version follows
     * it.
     */
    val cleanAndroidSkeletonPluginRegex =
        Regex("""id\(\s*"io\.github\.sarimmehdi\.clean-android-skeleton"\s*\)""")
    /**
     * A build file that only applies this plugin, with or without a version.
     */
    val bootstrapBuildFileRegex = Regex(
        """\s*plugins\s*\{\s*id\(\s*"io\.github\.sarimmehdi\.clean-android-skeleton"\s*\)(?:\s*version\s*"[^"]+")?\s*}\s*"""
    )
    /**
     * Multiline mode anchors to each line. Group 1 keeps the indentation and the "namespace ="
     * prefix, so a replacement can change only the quoted value. A line matches only when the
     * quoted string runs to the end of the line.
     */
    val namespaceAssignment = Regex("""(?m)^(\s*namespace\s*=\s*)".*"\s*$""")
    val includeBuildRegex = Regex("""includeBuild\(\s*"build-logic"\s*\)""")
    val productApplicationDependencyRegex =
        Regex("""(?m)^\s*add\("implementation", project\(":(onboarding|home|reminder|checklist|trustednetwork|settings):di"\)\)\s*\r?\n""")
    val telemetryApplicationDependencyRegex =
        Regex("""(?m)^\s*add\("implementation", project\(":telemetry:di"\)\)\s*\r?\n""")
    val starterApplicationDependencyRegex =
        Regex("""(?m)^\s*add\("implementation", project\(":starter:di"\)\)\s*\r?\n""")
    val integrationRunnerUsageRegex = Regex("""testInstrumentationRunner\s*=\s*Config\.INTEGRATION_TEST_RUNNER""")
    /**
     * Builds a fresh regex for each constant name. Escaping the name makes any characters in it
     * literal, and group 1 keeps everything up to and including the equals sign, so only the
     * string value is replaced.
     */
    val constStringRegex = { constantName: String ->
        Regex("""(?m)^(\s*const\s+val\s+${Regex.escape(constantName)}\s*=\s*)".*"\s*$""")
    }
    /**
     * Matches only a package line that starts in column zero. [\w.]+ stops at whitespace or a
     * semicolon, so any trailing text stays outside the match.
     */
    val packageDeclarationRegex = Regex("""(?m)^package\s+[\w.]+""")

    val coreModuleIncludes = listOf(":nav", ":ui", ":utils")
    val telemetryModuleIncludes = listOf(
        ":telemetry",
        ":telemetry:data",
        ":telemetry:domain",
        ":telemetry:presentation",
        ":telemetry:screenshot",
        ":telemetry:di",
    )
    val starterModuleIncludes = listOf(
        ":starter:data",
        ":starter:domain",
        ":starter:presentation",
        ":starter:di",
    )
    /**
     * Maps each dot-prefixed template name to the same name without its leading dot.
     */
    val dotfileTemplateNames = mapOf(
        ".gitattributes" to "gitattributes",
        ".gitignore" to "gitignore",
    )

    // Inverse lookup: mirrored file name to template name.
    val dotfileMirrorNames = dotfileTemplateNames.entries.associate { it.value to it.key }

    /**
     * Entries are paths relative to the template root, each marked as a file or a directory. The
     * optional sets below are appended to these by requiredTemplates.
     */
    private val baseRequiredTemplates = listOf(
        RequiredTemplate(ANCHOR_TEMPLATE, isDirectory = false),
        RequiredTemplate(".gitattributes", isDirectory = false),
        RequiredTemplate(".editorconfig", isDirectory = false),
        RequiredTemplate("detekt.yml", isDirectory = false),
        RequiredTemplate("build.gradle.kts", isDirectory = false),
        RequiredTemplate("gradle.properties", isDirectory = false),
        RequiredTemplate("pre-commit", isDirectory = false),
        RequiredTemplate(".gitignore", isDirectory = false),
        RequiredTemplate("ui", isDirectory = true),
        RequiredTemplate("utils", isDirectory = true),
        RequiredTemplate("nav", isDirectory = true),
        RequiredTemplate("build-logic", isDirectory = true),
        RequiredTemplate("app/build.gradle.kts", isDirectory = false),
    )

    private val architectureTestRequiredTemplates = listOf(
        RequiredTemplate("archtest", isDirectory = true),
    )

    private val baselineProfileRequiredTemplates = listOf(
        RequiredTemplate("baselineprofile", isDirectory = true),
    )
    private val telemetryRequiredTemplates = listOf(
        RequiredTemplate("telemetry", isDirectory = true),
    )
    private val starterRequiredTemplates = listOf(
        RequiredTemplate("starter/common", isDirectory = true),
    )

    /**
     * Pairs a template source name with its destination path in the generated project. For
     * example, libs.versions.toml goes to gradle/ and pre-commit goes to .githooks/. Unlike the
     * directory copies, this list does not depend on profile or preset.
     */
    val fileCopies = listOf(
        TemplateCopy("libs.versions.toml", "gradle/libs.versions.toml"),
        TemplateCopy(".gitattributes", ".gitattributes"),
        TemplateCopy(".editorconfig", ".editorconfig"),
        TemplateCopy("detekt.yml", "config/detekt/detekt.yml"),
        TemplateCopy("build.gradle.kts", "build.gradle.kts"),
        TemplateCopy("gradle.properties", "gradle.properties"),
        TemplateCopy("pre-commit", ".githooks/pre-commit"),
        TemplateCopy(".gitignore", ".gitignore"),
    )

    private val baseDirectoryCopies = listOf(
        TemplateCopy("ui", "ui"),
        TemplateCopy("utils", "utils"),
        TemplateCopy("nav", "nav"),
        TemplateCopy("build-logic", "build-logic"),
    )

    private val architectureTestDirectoryCopies = listOf(
        TemplateCopy("archtest", "archtest"),
    )

    private val baselineProfileDirectoryCopies = listOf(
        TemplateCopy("baselineprofile", "baselineprofile"),
    )
    private val telemetryDirectoryCopies = listOf(
        TemplateCopy("telemetry", "telemetry"),
    )
    /**
     * starter/common is copied into "starter", and directoryCopies also copies the chosen storage
     * directory into that same "starter" destination. Both sources therefore land in one tree.
     */
    private val starterDirectoryCopies = listOf(
        TemplateCopy("starter/common", "starter"),
    )

    val generatedAppPaths = listOf(
        "app/build.gradle.kts",
        "app/src/main/AndroidManifest.xml",
        "app/src/main/res/values/strings.xml",
        "app/src/main/res/values/themes.xml",
    )

    /**
     * For false this yields "plugins {", the two alias lines and "}". The closing brace uses
     * append rather than appendLine, so the final "\n" leaves exactly one trailing newline.
     */
    fun requiredAppBuildGradle(includeBaselineProfile: Boolean): String =
        buildString {
            appendLine("plugins {")
            appendLine("    alias(libs.plugins.conventionApplicationPluginId)")
            appendLine("    alias(libs.plugins.androidApplicationPlugin)")
            if (includeBaselineProfile) {
                appendLine("    alias(libs.plugins.baselineprofilePlugin)")
            }
            append("}")
        } + "\n"

    fun requiredTemplates(
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
        demoStorage: DemoStorage = DemoStorage.IN_MEMORY,
    ): List<RequiredTemplate> =
        buildList {
            // The base entries always come first, and the optional groups follow in a fixed order.
            addAll(baseRequiredTemplates)
            if (profile.includeArchitectureTests) {
                addAll(architectureTestRequiredTemplates)
            }
            if (profile.includeBaselineProfile) {
                addAll(baselineProfileRequiredTemplates)
            }
            if (includeTelemetry) {
                addAll(telemetryRequiredTemplates)
            }
            // For CLEAN_DEMO, both the shared starter sources and one storage directory must
            // exist. With IN_MEMORY, the second path is "starter/storage/in-memory".
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                addAll(starterRequiredTemplates)
                add(RequiredTemplate("starter/storage/${demoStorage.directoryName}", isDirectory = true))
            }
        }

    /**
     * Uses the PRODUCTION profile, so its archtest and baselineprofile entries depend on that
     * profile's flags.
     */
    fun requiredTemplates(includeTelemetry: Boolean): List<RequiredTemplate> =
        requiredTemplates(SkeletonProfile.PRODUCTION, includeTelemetry)

    fun directoryCopies(
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
        demoStorage: DemoStorage = DemoStorage.IN_MEMORY,
    ): List<TemplateCopy> =
        buildList {
            addAll(baseDirectoryCopies)
            if (profile.includeArchitectureTests) {
                addAll(architectureTestDirectoryCopies)
            }
            if (profile.includeBaselineProfile) {
                addAll(baselineProfileDirectoryCopies)
            }
            if (includeTelemetry) {
                addAll(telemetryDirectoryCopies)
            }
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                addAll(starterDirectoryCopies)
                // The storage variant is copied after starter/common into the same destination.
                add(TemplateCopy("starter/storage/${demoStorage.directoryName}", "starter"))
            }
        }

    fun directoryCopies(includeTelemetry: Boolean): List<TemplateCopy> =
        directoryCopies(SkeletonProfile.PRODUCTION, includeTelemetry)

    /**
     * Has no demoStorage parameter, because the storage choice changes only which template
     * directory is used, not the module list.
     */
    fun moduleIncludes(
        profile: SkeletonProfile,
        includeTelemetry: Boolean,
        architecturePreset: ArchitecturePreset = ArchitecturePreset.APP_SHELL,
    ): List<String> =
        buildList {
            // ":nav", ":ui" and ":utils" are always included. The optional modules are appended
            // after them, ":archtest" and ":baselineprofile" by flag, then telemetry, then the
            // starter modules.
            addAll(coreModuleIncludes)
            if (profile.includeArchitectureTests) {
                add(":archtest")
            }
            if (profile.includeBaselineProfile) {
                add(":baselineprofile")
            }
            if (includeTelemetry) {
                addAll(telemetryModuleIncludes)
            }
            if (architecturePreset == ArchitecturePreset.CLEAN_DEMO) {
                addAll(starterModuleIncludes)
            }
        }

    fun moduleIncludes(includeTelemetry: Boolean): List<String> =
        moduleIncludes(SkeletonProfile.PRODUCTION, includeTelemetry)
}

/**
 * Lowercases the constant name and replaces underscores with hyphens, so IN_MEMORY becomes
 * "in-memory" in the template paths above.
 */
private val DemoStorage.directoryName: String
    get() = name.lowercase().replace('_', '-')
