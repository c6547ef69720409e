/*
 * Gradle task that turns a TOML presentation spec into Kotlin sources inside a feature's existing
 * presentation module. It first resolves and checks the feature path, base package and spec file,
 * and checks that the presentation module already exists. PresentationCodeParser gets the parsed
 * TOML together with the root, feature and derived package; its result goes to
 * PresentationCodeRenderer, which returns the files to put under the module root. Files are
 * written only when the renderer produced at least one, and overwritePresentationCode decides
 * whether existing files may be replaced.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.presentation.PresentationCodeParser
import com.solmera.cleanandroidskeleton.presentation.PresentationCodeRenderer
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
public abstract class GeneratePresentationCodeTask : DefaultTask() {

    @get:Input
    @get:Optional
    public abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    public abstract val basePackage: Property<String>

    /**
     * Optional at configuration; requiredString is called with it at execution, and
     * resolveSpecFile then turns the value into a path using the project root.
     */
    @get:Input
    @get:Optional
    public abstract val presentationSpec: Property<String>

    @get:Input
    public abstract val overwritePresentationCode: Property<Boolean>

    /**
     * Internal, so the project root is kept out of Gradle's input fingerprint.
     */
    @get:Internal
    public abstract val targetRoot: DirectoryProperty

    @TaskAction
    public fun generate() {
        val feature = GeneratorSupport.validateFeaturePath(
            GeneratorSupport.requiredString(featurePath, "featurePath", "-PfeaturePath=carselectionfeature"),
        )
        val base = GeneratorSupport.validateBasePackage(
            GeneratorSupport.requiredString(basePackage, "basePackage", "-PbasePackage=com.example"),
        )
        val root = GeneratorSupport.targetRoot(targetRoot)
        val specPath = GeneratorSupport.resolveSpecFile(
            root = root,
            propertyName = "presentationSpec",
            value = GeneratorSupport.requiredString(
                presentationSpec,
                "presentationSpec",
                "-PpresentationSpec=carselection-presentation.toml",
            ),
        )
        // Runs before the spec is parsed; the relative path "<filesystemPath>/presentation" names
        // the same directory that moduleRoot resolves below.
        GeneratorSupport.requireExistingModule(root, "${feature.filesystemPath}/presentation")
        // For example, base com.example and packagePath carselectionfeature give
        // com.example.carselectionfeature.presentation; the parser and the renderer both receive
        // this same string.
        val presentationPackage = "$base.${feature.packagePath}.presentation"
        val spec = PresentationCodeParser.parse(
            parsed = GeneratorSupport.parseToml(specPath),
            root = root,
            feature = feature,
            presentationPackage = presentationPackage,
        )
        val moduleRoot = root.resolve(feature.filesystemPath).resolve("presentation")
        val files = PresentationCodeRenderer.buildFiles(
            moduleRoot = moduleRoot,
            presentationPackage = presentationPackage,
            spec = spec,
            basePackage = base,
        )
        // Checked before writeFiles, so a spec that yields no files fails without writing
        // anything.
        if (files.isEmpty()) {
            throw GradleException(
                "The presentationSpec file contains no supported generation entries.",
            )
        }
        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwritePresentationCode))
        printSuccess(feature, root, files)
    }

    private fun printSuccess(feature: FeatureCoordinates, root: Path, files: List<GeneratedFile>) {
        logger.lifecycle(
            buildString {
                appendLine("Presentation code generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(feature.gradlePath)
                appendLine()
                appendLine("Generated files:")
                // Paths are shown relative to the project root with backslashes turned into
                // slashes, so /proj/x/presentation/A.kt prints as x/presentation/A.kt on every OS.
                files.forEach { appendLine("- ${root.relativize(it.path).toString().replace('\\', '/')}") }
            },
        )
    }
}
