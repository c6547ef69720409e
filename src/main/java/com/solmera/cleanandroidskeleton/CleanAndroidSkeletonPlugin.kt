/*
 * Registers the plugin's two DSL extensions and ten code-generation tasks, then wires each task
 * input to a layered default. For most inputs, a `-P` Gradle property is used first, then the
 * matching extension value, then the convention set here. Boolean, enum and list properties pass
 * through the parser functions at the bottom of the class. These parsers run only when a provider
 * is queried, so a malformed property fails when the task reads its input, not when the build
 * script is evaluated. Every task writes under the root project directory, whichever project
 * applies the plugin.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.backend.BackendFramework
import com.solmera.cleanandroidskeleton.backend.GenerateKotlinBackendSkeletonTask
import com.solmera.cleanandroidskeleton.backend.KotlinBackendSkeletonExtension
import com.solmera.cleanandroidskeleton.skeleton.CleanSkeletonTemplates
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Plugin entry point; all state lives in the extensions and task properties created in apply, so
 * the class itself holds no fields.
 */
public class CleanAndroidSkeletonPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // Taken from rootProject rather than project, so applying the plugin to a subproject still
        // makes every task generate relative to the build's root directory.
        val targetRoot = project.rootProject.layout.projectDirectory

        // Creating the extension before registering tasks matters because the task closures
        // capture its properties as fallback providers; the DSL block is named
        // cleanAndroidSkeleton.
        val extension =
            project.extensions.create(
                "cleanAndroidSkeleton",
                CleanAndroidSkeletonExtension::class.java,
            )
        // Conventions are lowest-priority defaults that any assignment in the build script
        // replaces. applicationPackage and sharedPackage get no convention here, so they stay
        // absent unless the user sets them.
        extension.themePrefix.convention(CleanSkeletonTemplates.DEFAULT_THEME_PREFIX)
        extension.archTestPackage.convention("com.example.archtest")
        extension.profile.convention(SkeletonProfile.STANDARD)
        extension.architecturePreset.convention(ArchitecturePreset.CLEAN_DEMO)
        extension.demoStorage.convention(DemoStorage.IN_MEMORY)
        extension.includeTelemetry.convention(false)
        extension.configureGitHooks.convention(false)
        extension.dryRun.convention(false)
        extension.overwriteExisting.convention(false)
        // Default layer set for generateFeatureModule when neither featureLayers nor the extension
        // overrides it.
        extension.featureLayers.convention(
            listOf("data", "domain", "presentation", "di", "screenshot"),
        )
        extension.featureStorage.convention(FeatureStorage.IN_MEMORY)
        extension.featureNavigation.convention(false)
        // An empty list, not an absent value, so the locales fallback always resolves even when
        // nothing is configured.
        extension.locales.convention(emptyList())
        // Separate extension for the backend generator; only generateKotlinBackendSkeleton reads
        // it, and the Android tasks never consult it.
        val backendExtension =
            project.extensions.create(
                "kotlinBackendSkeleton",
                KotlinBackendSkeletonExtension::class.java,
            )
        backendExtension.basePackage.convention("com.example.service")
        backendExtension.serviceName.convention("backend-service")
        backendExtension.framework.convention(BackendFramework.SPRING)
        backendExtension.overwriteExisting.convention(false)
        backendExtension.dryRun.convention(false)

        // register is lazy: this closure runs only when the task is realized, for example when it
        // is requested or listed, so these conventions are not computed for builds that never
        // touch it.
        project.tasks.register(
            "generateKotlinBackendSkeleton",
            GenerateKotlinBackendSkeletonTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates a Spring Boot or Ktor clean-architecture Kotlin backend skeleton."
            // Precedence is the kotlinBackendBasePackage property, then the extension's
            // basePackage, which itself defaults to com.example.service.
            task.basePackage.convention(
                project.providers
                    .gradleProperty("kotlinBackendBasePackage")
                    .orElse(backendExtension.basePackage),
            )
            task.serviceName.convention(
                project.providers
                    .gradleProperty("kotlinBackendServiceName")
                    .orElse(backendExtension.serviceName),
            )
            // The property string goes through parseBackendFramework only when present; for
            // example, -PkotlinBackendFramework=Ktor maps to KTOR, while an unknown value throws
            // rather than falling back to the extension.
            task.framework.convention(
                project.providers
                    .gradleProperty("kotlinBackendFramework")
                    .map(::parseBackendFramework)
                    .orElse(backendExtension.framework),
            )
            // The strict boolean parser means a value such as yes is rejected with an error
            // instead of silently becoming false.
            task.overwriteExisting.convention(
                project.providers
                    .gradleProperty("kotlinBackendOverwriteExisting")
                    .map { parseBooleanGradleProperty("kotlinBackendOverwriteExisting", it) }
                    .orElse(backendExtension.overwriteExisting),
            )
            task.dryRun.convention(
                project.providers
                    .gradleProperty("kotlinBackendDryRun")
                    .map { parseBooleanGradleProperty("kotlinBackendDryRun", it) }
                    .orElse(backendExtension.dryRun),
            )
            // All generators share the root directory captured at the top of apply.
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateCleanAndroidSkeleton",
            GenerateCleanAndroidSkeletonTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates a clean architecture Android skeleton from bundled templates."
            // applicationPackage has no extension convention, so it resolves only if the property
            // or the extension value is set.
            task.applicationPackage.convention(
                project.providers
                    .gradleProperty("cleanSkeletonApplicationPackage")
                    .orElse(extension.applicationPackage),
            )
            // Three-level chain: the property, then the extension's sharedPackage, then this
            // task's own applicationPackage provider. For example, with only applicationPackage =
            // com.acme.app set, sharedPackage also resolves to com.acme.app.
            task.sharedPackage.convention(
                project.providers
                    .gradleProperty("cleanSkeletonSharedPackage")
                    .orElse(extension.sharedPackage)
                    .orElse(task.applicationPackage),
            )
            task.themePrefix.convention(
                project.providers
                    .gradleProperty("cleanSkeletonThemePrefix")
                    .orElse(extension.themePrefix),
            )
            task.archTestPackage.convention(
                project.providers
                    .gradleProperty("cleanSkeletonArchTestPackage")
                    .orElse(extension.archTestPackage),
            )
            // Parsed by parseSkeletonProfile, which accepts minimal, standard or production in any
            // letter case.
            task.profile.convention(
                project.providers
                    .gradleProperty("cleanSkeletonProfile")
                    .map(::parseSkeletonProfile)
                    .orElse(extension.profile),
            )
            // Goes through parseEnumProperty, so hyphenated spellings of the preset names are
            // accepted.
            task.architecturePreset.convention(
                project.providers
                    .gradleProperty("cleanSkeletonArchitecturePreset")
                    .map(::parseArchitecturePreset)
                    .orElse(extension.architecturePreset),
            )
            task.demoStorage.convention(
                project.providers
                    .gradleProperty("cleanSkeletonDemoStorage")
                    .map(::parseDemoStorage)
                    .orElse(extension.demoStorage),
            )
            task.includeTelemetry.convention(
                project.providers
                    .gradleProperty("cleanSkeletonIncludeTelemetry")
                    .map { parseBooleanGradleProperty("cleanSkeletonIncludeTelemetry", it) }
                    .orElse(extension.includeTelemetry),
            )
            task.configureGitHooks.convention(
                project.providers
                    .gradleProperty("cleanSkeletonConfigureGitHooks")
                    .map { parseBooleanGradleProperty("cleanSkeletonConfigureGitHooks", it) }
                    .orElse(extension.configureGitHooks),
            )
            task.dryRun.convention(
                project.providers
                    .gradleProperty("cleanSkeletonDryRun")
                    .map { parseBooleanGradleProperty("cleanSkeletonDryRun", it) }
                    .orElse(extension.dryRun),
            )
            task.overwriteExisting.convention(
                project.providers
                    .gradleProperty("cleanSkeletonOverwriteExisting")
                    .map { parseBooleanGradleProperty("cleanSkeletonOverwriteExisting", it) }
                    .orElse(extension.overwriteExisting),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateFeatureModule",
            GenerateFeatureModuleTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates clean architecture feature Gradle module skeletons."
            // featurePath has no extension fallback; it is absent unless -PfeaturePath is passed.
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            // Unlike generateCleanAndroidSkeleton, this chain skips the cleanSkeleton* Gradle
            // properties and reads only the extension's sharedPackage, then its
            // applicationPackage.
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            // A present property fully replaces the extension list, so -PfeatureLayers=data,domain
            // generates only those two layers. An empty value yields an empty list rather than the
            // default layers.
            task.layers.convention(
                project.providers
                    .gradleProperty("featureLayers")
                    .map(::parseCommaSeparatedList)
                    .orElse(extension.featureLayers),
            )
            // Mapped through parseEnumProperty, so a value written with hyphens matches the
            // corresponding underscored constant.
            task.storage.convention(
                project.providers
                    .gradleProperty("featureStorage")
                    .map(::parseFeatureStorage)
                    .orElse(extension.featureStorage),
            )
            task.navigation.convention(
                project.providers
                    .gradleProperty("featureNavigation")
                    .map { parseBooleanGradleProperty("featureNavigation", it) }
                    .orElse(extension.featureNavigation),
            )
            // Same comma splitting as featureLayers; for example, "en, de,," becomes [en, de].
            task.locales.convention(
                project.providers
                    .gradleProperty("featureLocales")
                    .map(::parseCommaSeparatedList)
                    .orElse(extension.locales),
            )
            // Kotlin's toBoolean returns true only for "true" in any letter case; every other
            // value, including " true" with spaces or "yes", becomes false without error. No
            // extension setting feeds this flag.
            task.overwriteFeatureModule.convention(
                project.providers
                    .gradleProperty("overwriteFeatureModule")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateDomainCode",
            GenerateDomainCodeTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates domain module Kotlin skeleton code from TOML."
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            // The spec location comes only from the domainSpec property, so there is no
            // build-script default.
            task.domainSpec.convention(project.providers.gradleProperty("domainSpec"))
            task.overwriteDomainCode.convention(
                project.providers
                    .gradleProperty("overwriteDomainCode")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateFeatureContractTests",
            GenerateFeatureContractTestsTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates contract-first feature tests from Given/When/Then TOML scenarios."
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            task.contractTestSpec.convention(project.providers.gradleProperty("featureTestSpec"))
            // This overwrite flag uses the strict parser, so, unlike the sibling overwrite flags,
            // an invalid value fails instead of reading as false.
            task.overwriteFeatureContractTests.convention(
                project.providers
                    .gradleProperty("overwriteFeatureContractTests")
                    .map { parseBooleanGradleProperty("overwriteFeatureContractTests", it) }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateDataCode",
            GenerateDataCodeTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates data module Kotlin skeleton code from TOML."
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            // The data spec path is read only from the dataSpec property.
            task.dataSpec.convention(project.providers.gradleProperty("dataSpec"))
            task.overwriteDataCode.convention(
                project.providers
                    .gradleProperty("overwriteDataCode")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generatePresentationCode",
            GeneratePresentationCodeTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates presentation module Kotlin skeleton code from TOML."
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            // The presentation spec path is read only from the presentationSpec property.
            task.presentationSpec.convention(project.providers.gradleProperty("presentationSpec"))
            task.overwritePresentationCode.convention(
                project.providers
                    .gradleProperty("overwritePresentationCode")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateDiCode",
            GenerateDiCodeTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates DI module Kotlin implementation code from TOML."
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            // The DI spec path is read only from the diSpec property.
            task.diSpec.convention(project.providers.gradleProperty("diSpec"))
            task.overwriteDiCode.convention(
                project.providers
                    .gradleProperty("overwriteDiCode")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateScreenshotCode",
            GenerateScreenshotCodeTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates Paparazzi screenshot test code from TOML."
            task.featurePath.convention(project.providers.gradleProperty("featurePath"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            // The screenshot spec path is read only from the screenshotSpec property.
            task.screenshotSpec.convention(project.providers.gradleProperty("screenshotSpec"))
            task.overwriteScreenshotCode.convention(
                project.providers
                    .gradleProperty("overwriteScreenshotCode")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }

        project.tasks.register(
            "generateUiComponents",
            GenerateUiComponentsTask::class.java,
        ) { task ->
            task.group = "generation"
            task.description = "Generates reusable UI module Compose component skeleton code from TOML."
            // The UI component generator takes no featurePath; it is driven by the uiSpec property
            // plus the shared base package chain.
            task.uiSpec.convention(project.providers.gradleProperty("uiSpec"))
            task.basePackage.convention(
                project.providers
                    .gradleProperty("basePackage")
                    .orElse(extension.sharedPackage)
                    .orElse(extension.applicationPackage),
            )
            task.overwriteUiComponents.convention(
                project.providers
                    .gradleProperty("overwriteUiComponents")
                    .map { it.toBoolean() }
                    .orElse(false),
            )
            task.targetRoot.convention(targetRoot)
        }
    }

    /**
     * Trims and lowercases before matching, so " TRUE " gives true. Anything else, such as "1" or
     * "yes", throws a GradleException naming the property and quoting the raw, untrimmed value.
     */
    internal fun parseBooleanGradleProperty(
        propertyName: String,
        value: String,
    ): Boolean =
        when (value.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> throw GradleException(
                "Invalid $propertyName '$value'. Use true or false.",
            )
        }

    /**
     * Upper-cases the trimmed input to match constant names exactly; for example, "production"
     * becomes PRODUCTION. Hyphens are not translated here, unlike parseEnumProperty.
     */
    internal fun parseSkeletonProfile(value: String): SkeletonProfile =
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which is caught below
            // and rethrown as a build failure with a readable message.
            SkeletonProfile.valueOf(value.trim().uppercase())
        } catch (_: IllegalArgumentException) {
            throw GradleException(
                "Invalid cleanSkeletonProfile '$value'. Use minimal, standard, or production.",
            )
        }

    /**
     * Delegates to the generic matcher so the error message lists the real enum constants instead
     * of a hand-written list.
     */
    internal fun parseArchitecturePreset(value: String): ArchitecturePreset =
        parseEnumProperty(
            propertyName = "cleanSkeletonArchitecturePreset",
            value = value,
            choices = ArchitecturePreset.entries,
        )

    /**
     * Same generic matching as the architecture preset; for example, "in-memory" resolves to
     * IN_MEMORY.
     */
    internal fun parseDemoStorage(value: String): DemoStorage =
        parseEnumProperty(
            propertyName = "cleanSkeletonDemoStorage",
            value = value,
            choices = DemoStorage.entries,
        )

    /**
     * Uses the same generic matching for feature storage; the propertyName only affects the error
     * text.
     */
    internal fun parseFeatureStorage(value: String): FeatureStorage =
        parseEnumProperty(
            propertyName = "featureStorage",
            value = value,
            choices = FeatureStorage.entries,
        )

    /**
     * Mirrors parseSkeletonProfile: case-insensitive exact name match, with hyphens left as they
     * are.
     */
    internal fun parseBackendFramework(value: String): BackendFramework =
        try {
            BackendFramework.valueOf(value.trim().uppercase())
        } catch (_: IllegalArgumentException) {
            throw GradleException(
                "Invalid kotlinBackendFramework '$value'. Use spring or ktor.",
            )
        }

    // Matches enum names case-insensitively, accepting hyphens in place of underscores.
    private inline fun <reified T : Enum<T>> parseEnumProperty(
        propertyName: String,
        value: String,
        choices: List<T>,
    ): T {
        // Normalizes before comparing; for example, " in-Memory " becomes IN_MEMORY. Because
        // hyphens become underscores first, either spelling of a multi-word constant matches.
        val normalized = value.trim().replace('-', '_').uppercase()
        // Exact comparison against each constant's name; on no match, the error lists the choices
        // in lowercase with hyphens, which is the form users are expected to type.
        return choices.firstOrNull { it.name == normalized }
            ?: throw GradleException(
                "Invalid $propertyName '$value'. Use ${choices.joinToString(" or ") { it.name.lowercase().replace('_', '-') }}.",
            )
    }

    /**
     * Splits on commas, trims each piece and drops blanks. For example, " data , ,domain," gives
     * [data, domain], and a value of only commas or spaces gives an empty list. Duplicates and
     * order are kept as written.
     */
    internal fun parseCommaSeparatedList(value: String): List<String> =
        value
            .split(',')
            .map(String::trim)
            .filter(String::isNotEmpty)
}
