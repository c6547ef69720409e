/*
 * A Gradle task that generates Kotlin sources for a feature's domain module from a TOML spec.
 * Inputs are checked in a fixed order: feature path, base package, target root, spec file, then
 * the domain module. DomainCodeParser reads the TOML on its own. DomainCodeRenderer turns that
 * spec and the domain package into the files. An empty result fails the build; otherwise the files
 * are written and their paths are reported relative to the project root.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.domain.DomainCodeParser
import com.solmera.cleanandroidskeleton.domain.DomainCodeRenderer
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import com.solmera.cleanandroidskeleton.support.GeneratedFile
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

@DisableCachingByDefault(because = "Writes generated sources into the consuming project tree; outputs are not relocatable build artifacts.")
abstract class GenerateDomainCodeTask : DefaultTask() {
    /**
     * Optional at the Gradle level; generate() is where a missing value is reported, along with
     * the usage example.
     */
    @get:Input
    @get:Optional
    abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    @get:Optional
    abstract val domainSpec: Property<String>

    @get:Input
    abstract val overwriteDomainCode: Property<Boolean>

    /**
     * Internal: the directory sets where the task reads and writes but does not feed up-to-date
     * checks.
     */
    @get:Internal
    abstract val targetRoot: DirectoryProperty

    @TaskAction
    fun generate() {
        val featureCoordinates =
            GeneratorSupport.requiredString(
                property = featurePath,
                propertyName = "featurePath",
                usage = "-PfeaturePath=carslistfeature",
            ).let(GeneratorSupport::validateFeaturePath)

        val packageName =
            GeneratorSupport.requiredString(
                property = basePackage,
                propertyName = "basePackage",
                usage = "-PbasePackage=com.example",
            ).let(GeneratorSupport::validateBasePackage)

        val projectRoot = GeneratorSupport.targetRoot(targetRoot)
        val specPathText = GeneratorSupport.requiredString(domainSpec, "domainSpec", "-PdomainSpec=carslist-domain.toml")
        val specFile = GeneratorSupport.resolveSpecFile(projectRoot, "domainSpec", specPathText)
        // Requiring the domain module here means a wrong featurePath is caught before any spec
        // parsing or rendering.
        GeneratorSupport.requireExistingModule(projectRoot, "${featureCoordinates.filesystemPath}/domain")

        val spec = DomainCodeParser.parse(GeneratorSupport.parseToml(specFile))
        // Example: com.example with packagePath carslist yields com.example.carslist.domain.
        val domainPackageRoot = "$packageName.${featureCoordinates.packagePath}.domain"
        val moduleSourceRoot = projectRoot
            .resolve(featureCoordinates.filesystemPath)
            .resolve("domain/src/main/java")

        // This renderer takes no basePackage, only the domain package, unlike the data and DI
        // renderers.
        val files =
            DomainCodeRenderer.buildFiles(
                sourceRoot = moduleSourceRoot,
                domainPackage = domainPackageRoot,
                spec = spec,
            )
        // A spec that renders zero files stops the build here, before anything is written.
        if (files.isEmpty()) {
            throw GradleException("The domainSpec file contains no supported generation entries.")
        }

        // The overwrite flag is used only when writing the files, after rendering has fully
        // succeeded.
        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwriteDomainCode))
        printSuccess(featureCoordinates, projectRoot, files)
    }

    private fun printSuccess(
        featureCoordinates: FeatureCoordinates,
        projectRoot: Path,
        files: List<GeneratedFile>,
    ) {
        val report =
            buildString {
                appendLine("Domain code generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(featureCoordinates.gradlePath)
                appendLine()
                appendLine("Generated files:")
                for (file in files) {
                    // relativize needs file.path under projectRoot; separators are normalised so
                    // the listing matches on Windows.
                    appendLine("- ${projectRoot.relativize(file.path).toString().replace('\\', '/')}")
                }
            }
        logger.lifecycle(report)
    }
}
