/*
 * Turns a feature's selected layers and options into per-layer Gradle module descriptions, checks
 * the combination, and produces each module's fixed files and source folders. parseKinds,
 * validateLocales, validateCapabilities and failIfModuleDirsExist throw GradleException on bad
 * input and write nothing, so they can all run before anything reaches disk. moduleSpecs does no
 * checking of its own. For each spec, requiredFilesFor only builds file contents in memory, while
 * createSourceSetDirectories creates folders directly. The build scripts are raw-string templates,
 * and their storage- and navigation-dependent blocks are spliced in through alignedForTemplate so
 * that trimIndent sees one uniform indent.
 */
package com.solmera.cleanandroidskeleton.feature

import com.solmera.cleanandroidskeleton.FeatureStorage
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import com.solmera.cleanandroidskeleton.support.tidyGeneratedSource
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.GradleException

/**
 * Eight spaces, the depth the raw-string templates below are indented to, so spliced lines line up
 * before trimIndent strips that common indent.
 */
private const val TEMPLATE_INDENT = "        "

// Blank lines become empty; the first line gets only extraIndent, later lines also get the template indent.
internal fun String.alignedForTemplate(extraIndent: String, templateIndent: String = TEMPLATE_INDENT): String {
    // An interpolation already sits after the template's eight spaces, so only later lines need
    // them. For example, the room plugins text with extraIndent of four spaces becomes four spaces
    // before the ksp alias and twelve before the room alias, and trimIndent then leaves both at
    // four. A spliced line left at column zero would make the common indent zero, and trimIndent
    // would strip nothing.
    return lines().mapIndexed { index, line ->
        when {
            // trimIndent ignores blank lines when measuring the common indent, so emptying them is
            // enough, as for the blank line inside the room data dependencies.
            line.isBlank() -> ""
            index == 0 -> extraIndent + line
            else -> templateIndent + extraIndent + line
        }
    }.joinToString("\n")
}

internal object FeatureModuleFiles {
    /**
     * Walks the enum in declaration order rather than the set's order, so the result is always
     * data, domain, presentation, di, screenshot, minus any unselected kinds. For example, base
     * com.example, packagePath profile and kind DATA give the namespace com.example.profile.data.
     */
    fun moduleSpecs(
        root: Path,
        feature: FeatureCoordinates,
        basePackage: String,
        kinds: Set<FeatureModuleKind>,
    ): List<FeatureModuleSpec> =
        FeatureModuleKind.entries.filter(kinds::contains).map { kind ->
            FeatureModuleSpec(
                kind = kind,
                modulePath = root.resolve(feature.filesystemPath).resolve(kind.directoryName),
                namespace = "$basePackage.${feature.packagePath}.${kind.directoryName}",
                gradlePath = "${feature.gradlePath}:${kind.directoryName}",
            )
        }

    fun parseKinds(values: List<String>): Set<FeatureModuleKind> {
        // Without this, an empty selection would pass every requirement check below.
        if (values.isEmpty()) throw GradleException("featureLayers must select at least one layer.")

        // Each value is trimmed and lowercased before matching a directory name, so " Data "
        // selects DATA; the error message echoes the raw value. toSet collapses repeats such as
        // data,data.
        val parsed = values.map { value ->
            FeatureModuleKind.entries.firstOrNull { it.directoryName == value.trim().lowercase() }
                ?: throw GradleException(
                    "Unknown feature layer '$value'. Use data, domain, presentation, di, or screenshot.",
                )
        }.toSet()

        // Only direct needs are listed, but every selected kind is checked, so chains hold too:
        // screenshot needs presentation, and presentation then needs domain. di lists all three
        // because its build script depends on all three sibling modules.
        val requirements =
            mapOf(
                FeatureModuleKind.DATA to setOf(FeatureModuleKind.DOMAIN),
                FeatureModuleKind.PRESENTATION to setOf(FeatureModuleKind.DOMAIN),
                FeatureModuleKind.DI to setOf(
                    FeatureModuleKind.DATA,
                    FeatureModuleKind.DOMAIN,
                    FeatureModuleKind.PRESENTATION,
                ),
                FeatureModuleKind.SCREENSHOT to setOf(FeatureModuleKind.PRESENTATION),
            )
        // mapOf keeps insertion order, so the first failing kind in this order is reported; for
        // example, a selection of only di fails with "requires: data, domain, presentation."
        requirements.forEach { (kind, required) ->
            if (kind in parsed && !parsed.containsAll(required)) {
                throw GradleException(
                    "Feature layer '${kind.directoryName}' requires: " +
                        required.joinToString { it.directoryName } + ".",
                )
            }
        }

        return parsed
    }

    fun validateLocales(values: List<String>): List<String> {
        // Whitespace-only entries are dropped and duplicates are removed, keeping the first
        // occurrence; an empty result is allowed and just means no extra values folders.
        val locales = values.map(String::trim).filter(String::isNotEmpty).distinct()
        locales.forEach { locale ->
            if (!Regex("[a-z]{2,3}(-r[A-Z]{2})?").matches(locale)) {
                throw GradleException(
                    "Invalid feature locale '$locale'. Use an Android locale qualifier such as de or en-rGB.",
                )
            }
        }
        return locales
    }

    fun validateCapabilities(
        kinds: Set<FeatureModuleKind>,
        storage: FeatureStorage,
        navigation: Boolean,
    ) {
        // Storage choice shapes the data build script and data source folders, so datastore
        // without data fails with "featureStorage=datastore requires the data layer."
        if (storage != FeatureStorage.IN_MEMORY && FeatureModuleKind.DATA !in kinds) {
            throw GradleException("featureStorage=${storage.cliName} requires the data layer.")
        }
        // Navigation only adds the compose plugin and dependencies to the di module's script.
        if (navigation && FeatureModuleKind.DI !in kinds) {
            throw GradleException("featureNavigation=true requires the di layer.")
        }
    }

    fun failIfModuleDirsExist(
        moduleSpecs: List<FeatureModuleSpec>,
        overwrite: Boolean,
    ) {
        // With overwrite set, no existence check is made at all.
        if (overwrite) return
        // Files.exists is also true for a regular file, and only the first clash in spec order is
        // reported.
        val existingModule = moduleSpecs.firstOrNull { Files.exists(it.modulePath) } ?: return
        throw GradleException(
            "Refusing to overwrite existing feature module directory: " +
                "${existingModule.modulePath.toAbsolutePath()}. " +
                "Run with -PoverwriteFeatureModule=true to overwrite managed files.",
        )
    }

    /**
     * Every kind gets the same six files and differs only in build.gradle.kts; consumer-rules.pro
     * and proguard-rules.pro are empty.
     */
    fun requiredFilesFor(
        spec: FeatureModuleSpec,
        feature: FeatureCoordinates,
        storage: FeatureStorage,
        navigation: Boolean,
    ): List<GeneratedFile> =
        listOf(
            GeneratedFile(spec.modulePath.resolve(".gitignore"), "/build\n"),
            GeneratedFile(
                spec.modulePath.resolve("build.gradle.kts"),
                buildGradleFor(spec, feature, storage, navigation),
            ),
            GeneratedFile(spec.modulePath.resolve("consumer-rules.pro"), ""),
            GeneratedFile(spec.modulePath.resolve("lint-baseline.xml"), LINT_BASELINE),
            GeneratedFile(spec.modulePath.resolve("proguard-rules.pro"), ""),
            GeneratedFile(spec.modulePath.resolve("src/main/AndroidManifest.xml"), ANDROID_MANIFEST),
        )

    fun createSourceSetDirectories(
        spec: FeatureModuleSpec,
        basePackage: String,
        feature: FeatureCoordinates,
        storage: FeatureStorage,
        locales: List<String>,
    ) {
        // This is the namespace built in moduleSpecs with dots turned into slashes, so
        // com.example.profile.data becomes com/example/profile/data; dots inside
        // feature.packagePath also become folders.
        val packagePath = "$basePackage.${feature.packagePath}.${spec.kind.directoryName}".replace('.', '/')
        val dirs =
            when (spec.kind) {
                FeatureModuleKind.DATA -> buildList {
                    add("src/main/java/$packagePath/repository")
                    add("src/test/java/$packagePath/repository")
                    // Storage adds folders only under main: datastore adds serializer, and room
                    // adds dao, entity and database.
                    when (storage) {
                        FeatureStorage.IN_MEMORY -> Unit
                        FeatureStorage.DATASTORE -> add("src/main/java/$packagePath/serializer")
                        FeatureStorage.ROOM -> addAll(
                            listOf(
                                "src/main/java/$packagePath/dao",
                                "src/main/java/$packagePath/entity",
                                "src/main/java/$packagePath/database",
                            ),
                        )
                    }
                }

                FeatureModuleKind.DOMAIN -> listOf(
                    "src/main/java/$packagePath/model",
                    "src/main/java/$packagePath/repository",
                    "src/main/java/$packagePath/usecase",
                )

                FeatureModuleKind.PRESENTATION -> buildList {
                    addAll(
                        listOf(
                            "src/main/java/$packagePath/component",
                            "src/debug/java/$packagePath",
                            "src/test/java/$packagePath/component",
                            "src/androidTest/java/$packagePath",
                            "src/main/res/drawable",
                            "src/main/res/values",
                        ),
                    )
                    // Adds one folder per validated locale; en-rGB gives
                    // src/main/res/values-en-rGB.
                    locales.forEach { add("src/main/res/values-$it") }
                }

                FeatureModuleKind.DI -> listOf("src/main/java/$packagePath")
                FeatureModuleKind.SCREENSHOT -> listOf("src/test/java/$packagePath", "src/test/snapshots/images")
            }

        // createDirectories makes any missing parents and leaves existing folders as they are, so
        // rerunning does not fail here.
        dirs.forEach { Files.createDirectories(spec.modulePath.resolve(it)) }
    }

    /**
     * Every template's result passes through tidyGeneratedSource before being returned.
     */
    private fun buildGradleFor(
        spec: FeatureModuleSpec,
        feature: FeatureCoordinates,
        storage: FeatureStorage,
        navigation: Boolean,
    ): String =
        when (spec.kind) {
            FeatureModuleKind.DATA -> dataBuildGradle(spec, feature, storage)
            FeatureModuleKind.DOMAIN -> domainBuildGradle(spec)
            FeatureModuleKind.PRESENTATION -> presentationBuildGradle(spec, feature)
            FeatureModuleKind.DI -> diBuildGradle(spec, feature, storage, navigation)
            FeatureModuleKind.SCREENSHOT -> screenshotBuildGradle(spec, feature)
        }.tidyGeneratedSource()

    /**
     * Depends on the feature's domain module. room adds the ksp and room plugins, the room
     * compiler and room testing; datastore adds only its bundle; in-memory adds nothing beyond
     * coroutines.
     */
    private fun dataBuildGradle(
        spec: FeatureModuleSpec,
        feature: FeatureCoordinates,
        storage: FeatureStorage,
    ): String =
        """
        import convention.utils.ModuleType

        plugins {
            alias(libs.plugins.conventionLibraryPluginId)
            alias(libs.plugins.conventionJacocoPluginId)
        ${dataPlugins(storage).alignedForTemplate("    ")}
        }

        android {
            namespace = "${spec.namespace}"
        }

        libraryConfig {
            moduleType.set(ModuleType.DATA)
            internalDependencies.set(
                listOf(
                    "${feature.gradlePath}:domain",
                ),
            )
        }

        dependencies {
            implementation(libs.kotlinxCoroutinesCoreLibrary)
        ${dataDependencies(storage).alignedForTemplate("    ")}

            androidTestImplementation(libs.androidxJunitLibrary)
            androidTestImplementation(libs.androidxTestCoreLibrary)
            androidTestImplementation(libs.androidxTestRunnerLibrary)
            androidTestImplementation(libs.kotlinxCoroutinesTestLibrary)
        }
        """.trimIndent() + "\n"

    /**
     * Has no internal dependencies and no dependencies block. As in every template, trimIndent
     * drops the raw string's first and last blank lines, and one trailing newline is added back.
     */
    private fun domainBuildGradle(spec: FeatureModuleSpec): String =
        """
        import convention.utils.ModuleType

        plugins {
            alias(libs.plugins.conventionLibraryPluginId)
            alias(libs.plugins.conventionJacocoPluginId)
        }

        android {
            namespace = "${spec.namespace}"
        }

        libraryConfig {
            moduleType.set(ModuleType.DOMAIN)
        }
        """.trimIndent() + "\n"

    /**
     * Adds the compose convention plugin and depends only on the feature's domain module.
     */
    private fun presentationBuildGradle(
        spec: FeatureModuleSpec,
        feature: FeatureCoordinates,
    ): String =
        """
        import convention.utils.ModuleType

        plugins {
            alias(libs.plugins.conventionLibraryPluginId)
            alias(libs.plugins.conventionComposePluginId)
            alias(libs.plugins.conventionJacocoPluginId)
        }

        android {
            namespace = "${spec.namespace}"
        }

        libraryConfig {
            moduleType.set(ModuleType.PRESENTATION)
            internalDependencies.set(
                listOf(
                    "${feature.gradlePath}:domain",
                ),
            )
        }
        """.trimIndent() + "\n"

    /**
     * The navigation plugin line carries its own four spaces because it bypasses
     * alignedForTemplate. With navigation off, it and the navigation dependencies become blank
     * lines.
     */
    private fun diBuildGradle(
        spec: FeatureModuleSpec,
        feature: FeatureCoordinates,
        storage: FeatureStorage,
        navigation: Boolean,
    ): String =
        """
        import convention.utils.ModuleType

        plugins {
            alias(libs.plugins.conventionLibraryPluginId)
        ${if (navigation) "    alias(libs.plugins.conventionComposePluginId)" else ""}
        }

        android {
            namespace = "${spec.namespace}"
        }

        libraryConfig {
            moduleType.set(ModuleType.DI)
            internalDependencies.set(
                listOf(
                    "${feature.gradlePath}:data",
                    "${feature.gradlePath}:domain",
                    "${feature.gradlePath}:presentation",
                ),
            )
        }

        dependencies {
        ${KOIN_DEPENDENCIES.alignedForTemplate("    ")}
        ${diDependencies(storage).alignedForTemplate("    ")}
        ${if (navigation) NAVIGATION_DEPENDENCIES.alignedForTemplate("    ") else ""}
        }
        """.trimIndent() + "\n"

    /**
     * Uses no libraryConfig and no ModuleType import; it reaches presentation through a plain
     * project dependency.
     */
    private fun screenshotBuildGradle(
        spec: FeatureModuleSpec,
        feature: FeatureCoordinates,
    ): String =
        """
        plugins {
            alias(libs.plugins.conventionScreenshotPluginId)
        }

        android {
            namespace = "${spec.namespace}"
        }

        dependencies {
            implementation(project("${feature.gradlePath}:presentation"))
        }
        """.trimIndent() + "\n"

    /**
     * The returned lines start at column zero, and alignedForTemplate supplies the indent inside
     * the plugins block.
     */
    private fun dataPlugins(storage: FeatureStorage): String =
        when (storage) {
            FeatureStorage.IN_MEMORY, FeatureStorage.DATASTORE -> ""
            FeatureStorage.ROOM -> """alias(libs.plugins.kspPlugin)
alias(libs.plugins.roomPlugin)"""
        }

    private fun dataDependencies(storage: FeatureStorage): String =
        when (storage) {
            FeatureStorage.IN_MEMORY -> ""
            FeatureStorage.DATASTORE -> "implementation(libs.bundles.dataStoreBundle)"
            FeatureStorage.ROOM -> """implementation(libs.bundles.roomBundle)
ksp(libs.androidxRoomCompilerLibrary)

androidTestImplementation(libs.androidxRoomTestingLibrary)"""
        }

    /**
     * The di module gets the same storage bundles as data, but no ksp or room compiler.
     */
    private fun diDependencies(storage: FeatureStorage): String =
        when (storage) {
            FeatureStorage.IN_MEMORY -> ""
            FeatureStorage.DATASTORE -> "implementation(libs.bundles.dataStoreBundle)"
            FeatureStorage.ROOM -> "implementation(libs.bundles.roomBundle)"
        }

    /**
     * The storage's spelling in error messages: IN_MEMORY becomes in-memory, and ROOM becomes
     * room.
     */
    private val FeatureStorage.cliName: String
        get() = name.lowercase().replace('_', '-')

    /**
     * Always spliced into the di dependencies; its lines stay at column zero for
     * alignedForTemplate.
     */
    private const val KOIN_DEPENDENCIES = """implementation(libs.koinCoreLibrary)
implementation(libs.koinCoreCoroutinesLibrary)
implementation(libs.koinAndroidLibrary)"""

    /**
     * Added only when navigation is on, including a dependency on the root :nav project.
     */
    private const val NAVIGATION_DEPENDENCIES = """implementation(libs.koinAndroidxComposeLibrary)
implementation(libs.koinAndroidxComposeNavigationLibrary)
implementation(libs.bundles.navBundle)
implementation(project(":nav"))"""

    private const val ANDROID_MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" />\n"
    /**
     * A lint baseline listing no issues, ending in a newline.
     */
    private const val LINT_BASELINE =
        """<?xml version="1.0" encoding="UTF-8"?>
<issues format="6" by="lint" type="baseline" client="gradle" dependencies="false" name="Generated baseline" variant="all">
</issues>
"""
}
