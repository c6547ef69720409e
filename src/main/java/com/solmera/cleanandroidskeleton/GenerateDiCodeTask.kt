/*
 * A Gradle task that reads a TOML DI spec and writes Kotlin sources into the feature's di module.
 * generate() validates the feature path and base package and resolves the spec against the target
 * root. It then requires the di module and parses the TOML with DiCodeParser. DiCodeRenderer
 * builds the files from that result, the di package and the base package. Files are written only
 * when the rendered list is non-empty, and each written path is listed at lifecycle level.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.di.DiCodeParser
import com.solmera.cleanandroidskeleton.di.DiCodeRenderer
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
abstract class GenerateDiCodeTask : DefaultTask() {
    /**
     * Declared optional so a missing value reaches requiredString in generate() rather than
     * failing Gradle's input validation.
     */
    @get:Input
    @get:Optional
    abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    @get:Optional
    abstract val diSpec: Property<String>

    @get:Input
    abstract val overwriteDiCode: Property<Boolean>

    /**
     * Kept out of the task's inputs; every path the task touches is resolved from the root derived
     * from it.
     */
    @get:Internal
    abstract val targetRoot: DirectoryProperty

    @TaskAction
    fun generate() {
        val featureCoordinates =
            GeneratorSupport.requiredString(
                property = featurePath,
                propertyName = "featurePath",
                usage = "-PfeaturePath=checklist",
            ).let(GeneratorSupport::validateFeaturePath)

        val packageName =
            GeneratorSupport.requiredString(
                property = basePackage,
                propertyName = "basePackage",
                usage = "-PbasePackage=com.example",
            ).let(GeneratorSupport::validateBasePackage)

        val projectRoot = GeneratorSupport.targetRoot(targetRoot)
        val specPathText = GeneratorSupport.requiredString(diSpec, "diSpec", "-PdiSpec=checklist-di.toml")
        val specFile = GeneratorSupport.resolveSpecFile(projectRoot, "diSpec", specPathText)
        // The di module must exist before parsing starts; sources go into it and it is never
        // created here.
        GeneratorSupport.requireExistingModule(projectRoot, "${featureCoordinates.filesystemPath}/di")

        // This parser gets only the parsed TOML; the feature and package context reach the
        // renderer instead.
        val spec = DiCodeParser.parse(GeneratorSupport.parseToml(specFile))
        // For example, com.example plus a packagePath of checklist gives com.example.checklist.di.
        val diOwnerPackage = "$packageName.${featureCoordinates.packagePath}.di"
        val moduleSourceRoot = projectRoot
            .resolve(featureCoordinates.filesystemPath)
            .resolve("di/src/main/java")

        // basePackage is passed separately from diPackage, which lets the renderer refer to
        // packages outside the di module.
        val files =
            DiCodeRenderer.buildFiles(
                sourceRoot = moduleSourceRoot,
                diPackage = diOwnerPackage,
                spec = spec,
                basePackage = packageName,
            )
        // No output at all is treated as a bad spec rather than a silent success.
        if (files.isEmpty()) {
            throw GradleException("The diSpec file contains no supported generation entries.")
        }

        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwriteDiCode))
        printSuccess(featureCoordinates, projectRoot, files)
    }

    private fun printSuccess(
        featureCoordinates: FeatureCoordinates,
        projectRoot: Path,
        files: List<GeneratedFile>,
    ) {
        val report =
            buildString {
                appendLine("DI code generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(featureCoordinates.gradlePath)
                appendLine()
                appendLine("Generated files:")
                for (file in files) {
                    // Paths are shown relative to projectRoot, with Windows separators normalised
                    // to '/'.
                    appendLine("- ${projectRoot.relativize(file.path).toString().replace('\\', '/')}")
                }
            }
        logger.lifecycle(report)
    }
}
