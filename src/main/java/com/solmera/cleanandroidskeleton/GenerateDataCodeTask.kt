/*
 * A Gradle task that turns a TOML data spec into Kotlin sources inside a feature's data module.
 * generate() first resolves the feature path, base package and spec file from the task inputs,
 * then requires the data module, parses the spec, renders files and writes them. DataCodeParser
 * gets the project root, feature coordinates and base package as well as the TOML.
 * DataCodeRenderer produces the file list that both writeFiles and the lifecycle report use.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.data.DataCodeParser
import com.solmera.cleanandroidskeleton.data.DataCodeRenderer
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
abstract class GenerateDataCodeTask : DefaultTask() {
    /**
     * Marked optional, so Gradle accepts the task with no value; generate() hands it to
     * requiredString along with an example flag.
     */
    @get:Input
    @get:Optional
    abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    @get:Optional
    abstract val dataSpec: Property<String>

    @get:Input
    abstract val overwriteDataCode: Property<Boolean>

    /**
     * Internal, so it does not count toward up-to-date checks; the spec file and the output
     * directory are both resolved under it.
     */
    @get:Internal
    abstract val targetRoot: DirectoryProperty

    @TaskAction
    fun generate() {
        // The validated coordinates give three forms used below: filesystemPath for directories,
        // packagePath for the package and gradlePath for the report.
        val featureCoordinates =
            GeneratorSupport.requiredString(
                property = featurePath,
                propertyName = "featurePath",
                usage = "-PfeaturePath=carselectionfeature",
            ).let(GeneratorSupport::validateFeaturePath)

        val packageName =
            GeneratorSupport.requiredString(
                property = basePackage,
                propertyName = "basePackage",
                usage = "-PbasePackage=com.example",
            ).let(GeneratorSupport::validateBasePackage)

        val projectRoot = GeneratorSupport.targetRoot(targetRoot)
        val specPathText = GeneratorSupport.requiredString(dataSpec, "dataSpec", "-PdataSpec=carselection-data.toml")
        val specFile = GeneratorSupport.resolveSpecFile(projectRoot, "dataSpec", specPathText)
        // This requirement runs before the spec is parsed, so nothing is rendered or written for a
        // feature without a data module.
        GeneratorSupport.requireExistingModule(projectRoot, "${featureCoordinates.filesystemPath}/data")

        val spec = DataCodeParser.parse(
            parsed = GeneratorSupport.parseToml(specFile),
            root = projectRoot,
            feature = featureCoordinates,
            basePackage = packageName,
        )
        // Example: basePackage com.example with packagePath carselection gives
        // com.example.carselection.data.
        val dataPackageRoot = "$packageName.${featureCoordinates.packagePath}.data"
        val moduleSourceRoot = projectRoot
            .resolve(featureCoordinates.filesystemPath)
            .resolve("data/src/main/java")

        val files = DataCodeRenderer.buildFiles(
            sourceRoot = moduleSourceRoot,
            dataPackage = dataPackageRoot,
            spec = spec,
            basePackage = packageName,
        )
        // An empty list means the spec produced nothing the renderer handles; failing here stops
        // the task from reporting success with no files written.
        if (files.isEmpty()) {
            throw GradleException("The dataSpec file contains no supported generation entries.")
        }

        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwriteDataCode))
        printSuccess(featureCoordinates, projectRoot, files)
    }

    private fun printSuccess(
        featureCoordinates: FeatureCoordinates,
        projectRoot: Path,
        files: List<GeneratedFile>,
    ) {
        val report =
            buildString {
                appendLine("Data code generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(featureCoordinates.gradlePath)
                appendLine()
                appendLine("Generated files:")
                for (file in files) {
                    // Backslashes become forward slashes so the report looks the same on every OS,
                    // e.g. feature\data\src becomes feature/data/src.
                    appendLine("- ${projectRoot.relativize(file.path).toString().replace('\\', '/')}")
                }
            }
        // Lifecycle level is shown in Gradle's default console output, without --info.
        logger.lifecycle(report)
    }
}
