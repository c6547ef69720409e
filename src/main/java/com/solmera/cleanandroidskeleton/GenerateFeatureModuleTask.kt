/*
 * Gradle task that scaffolds the Gradle modules of one feature and registers them in
 * settings.gradle.kts. It reads and checks the feature path, base package, layers, storage,
 * navigation flag and locales, then derives a list of module specs from them. That one list drives
 * everything after it, in this order: files are written, source-set directories are created, the
 * specs' Gradle paths are added to the settings file, and the result is logged. Every check is
 * called before writeFiles.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.feature.FeatureModuleFiles
import com.solmera.cleanandroidskeleton.feature.FeatureModuleSpec
import com.solmera.cleanandroidskeleton.feature.FeatureSettingsPatcher
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Writes generated sources into the consuming project tree; outputs are not relocatable build artifacts.")
public abstract class GenerateFeatureModuleTask : DefaultTask() {

    /**
     * Optional, so the task can be configured without it; requiredString receives the property
     * name and a -P example for the case where no value is set.
     */
    @get:Input
    @get:Optional
    public abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    public abstract val basePackage: Property<String>

    @get:Input
    public abstract val layers: ListProperty<String>

    @get:Input
    public abstract val storage: Property<FeatureStorage>

    @get:Input
    public abstract val navigation: Property<Boolean>

    @get:Input
    public abstract val locales: ListProperty<String>

    @get:Input
    public abstract val overwriteFeatureModule: Property<Boolean>

    @get:Internal
    public abstract val targetRoot: DirectoryProperty

    @TaskAction
    public fun generate() {
        val feature = GeneratorSupport.validateFeaturePath(
            GeneratorSupport.requiredString(featurePath, "featurePath", "-PfeaturePath=carslistfeature"),
        )
        val base = GeneratorSupport.validateBasePackage(
            GeneratorSupport.requiredString(basePackage, "basePackage", "-PbasePackage=com.example"),
        )
        // Read once here and used only by failIfModuleDirsExist below; writeFiles itself is always
        // told to overwrite.
        val overwrite = GeneratorSupport.optionalBoolean(overwriteFeatureModule)
        val root = GeneratorSupport.targetRoot(targetRoot)
        // The settings file is edited by patchSettings at the very end; checking it here, before
        // any write, keeps a missing file from being found only after modules exist on disk.
        FeatureSettingsPatcher.requireSettingsFile(root)

        // An absent layers list becomes empty before parsing, an absent storage becomes IN_MEMORY
        // and an absent navigation flag becomes false.
        val selectedLayers = FeatureModuleFiles.parseKinds(layers.getOrElse(emptyList()))
        val selectedStorage = storage.getOrElse(FeatureStorage.IN_MEMORY)
        val includesNavigation = navigation.getOrElse(false)
        // Checked as a combination, so this runs only after all three values are resolved.
        FeatureModuleFiles.validateCapabilities(selectedLayers, selectedStorage, includesNavigation)
        val selectedLocales = FeatureModuleFiles.validateLocales(locales.getOrElse(emptyList()))

        // This list is reused for files, source-set directories, the settings patch and the
        // success log, so they all describe the same modules.
        val modules = FeatureModuleFiles.moduleSpecs(root, feature, base, selectedLayers)
        FeatureModuleFiles.failIfModuleDirsExist(modules, overwrite)

        val files = modules.flatMap { spec ->
            FeatureModuleFiles.requiredFilesFor(
                spec = spec,
                feature = feature,
                storage = selectedStorage,
                navigation = includesNavigation,
            )
        }
        // Existing module directories were already rejected above unless overwriting was requested.
        GeneratorSupport.writeFiles(files, true)

        // Runs after every module's files are written; the locales are used only here.
        modules.forEach { spec ->
            FeatureModuleFiles.createSourceSetDirectories(
                spec = spec,
                basePackage = base,
                feature = feature,
                storage = selectedStorage,
                locales = selectedLocales,
            )
        }
        // Only the Gradle path of each spec is passed on.
        FeatureSettingsPatcher.patchSettings(root, modules.map(FeatureModuleSpec::gradlePath))
        printSuccess(feature, modules)
    }

    /**
     * The log lists the feature path, one line per generated module and the settings file it
     * updated.
     */
    private fun printSuccess(feature: FeatureCoordinates, modules: List<FeatureModuleSpec>) {
        logger.lifecycle(
            buildString {
                appendLine("Feature module generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(feature.gradlePath)
                appendLine()
                appendLine("Generated modules:")
                modules.forEach { appendLine("- ${it.gradlePath}") }
                appendLine()
                appendLine("Updated:")
                appendLine("- settings.gradle.kts")
            },
        )
    }
}
