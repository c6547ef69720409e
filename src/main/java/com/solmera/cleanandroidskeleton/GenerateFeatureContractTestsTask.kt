/*
 * A Gradle task that writes contract test sources for a feature from a TOML spec. The spec is
 * parsed before any module check, because the modules to require come from its suites. Each
 * distinct layer named by a suite must exist as a module under the feature.
 * FeatureContractTestRenderer then writes relative to the feature root, not one module, since
 * suites can target different layers. The report ends by asking the user to run the tests and
 * confirm they fail before implementation.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.contracttest.FeatureContractTestParser
import com.solmera.cleanandroidskeleton.contracttest.FeatureContractTestRenderer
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
abstract class GenerateFeatureContractTestsTask : DefaultTask() {
    /**
     * Optional so that requiredString, not Gradle validation, produces the error for a missing
     * value.
     */
    @get:Input
    @get:Optional
    abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    abstract val basePackage: Property<String>

    @get:Input
    @get:Optional
    abstract val contractTestSpec: Property<String>

    @get:Input
    abstract val overwriteFeatureContractTests: Property<Boolean>

    /**
     * Internal; the feature root for output and the spec location are both resolved from it.
     */
    @get:Internal
    abstract val targetRoot: DirectoryProperty

    @TaskAction
    fun generate() {
        val featureCoordinates =
            GeneratorSupport.requiredString(
                property = featurePath,
                propertyName = "featurePath",
                usage = "-PfeaturePath=catalog",
            ).let(GeneratorSupport::validateFeaturePath)

        val packageName =
            GeneratorSupport.requiredString(
                property = basePackage,
                propertyName = "basePackage",
                usage = "-PbasePackage=com.example",
            ).let(GeneratorSupport::validateBasePackage)

        val projectRoot = GeneratorSupport.targetRoot(targetRoot)
        // The message names and flag used here are featureTestSpec, while the task property is
        // contractTestSpec.
        val specPathText = GeneratorSupport.requiredString(
            property = contractTestSpec,
            propertyName = "featureTestSpec",
            usage = "-PfeatureTestSpec=catalog-contract-tests.toml",
        )
        val specFile = GeneratorSupport.resolveSpecFile(projectRoot, "featureTestSpec", specPathText)
        val spec = FeatureContractTestParser.parse(GeneratorSupport.parseToml(specFile))

        // Checking suites up front means an empty spec fails before any module lookup or
        // rendering.
        if (spec.suites.isEmpty()) {
            throw GradleException("The featureTestSpec file contains no contractTest.suite entries.")
        }

        // Several suites may share a layer; distinct requires each layer's module only once, e.g.
        // two domain suites and one data suite check two modules.
        spec.suites
            .map { suite -> suite.layer.directoryName }
            .distinct()
            .forEach { layerName ->
                GeneratorSupport.requireExistingModule(projectRoot, "${featureCoordinates.filesystemPath}/$layerName")
            }

        // The root is the whole feature directory, not a module source root, so the renderer can
        // place files in each layer's module.
        val outputRoot = projectRoot.resolve(featureCoordinates.filesystemPath)
        val files = FeatureContractTestRenderer.buildFiles(
            featureRoot = outputRoot,
            featurePackage = "$packageName.${featureCoordinates.packagePath}",
            spec = spec,
        )

        // Unlike the other generators this task has no empty-files check, because the suites check
        // already ran.
        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwriteFeatureContractTests))
        printSuccess(featureCoordinates, projectRoot, files)
    }

    private fun printSuccess(
        featureCoordinates: FeatureCoordinates,
        projectRoot: Path,
        files: List<GeneratedFile>,
    ) {
        val report =
            buildString {
                appendLine("Feature contract tests generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(featureCoordinates.gradlePath)
                appendLine()
                appendLine("Generated tests:")
                for (file in files) {
                    appendLine("- ${projectRoot.relativize(file.path).toString().replace('\\', '/')}")
                }
                appendLine()
                // The generated tests are meant to fail at first; the red state shows they
                // exercise code that has not been written yet.
                appendLine("Run the generated test tasks now and confirm the expected red state before implementation.")
            }
        logger.lifecycle(report)
    }
}
