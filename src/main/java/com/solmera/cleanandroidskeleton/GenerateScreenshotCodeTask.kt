/*
 * Gradle task that generates screenshot test sources for an existing feature from a TOML spec. It
 * checks the feature path, base package and spec file, and requires the feature's screenshot
 * module to exist. Unlike the presentation task, the parser sees only the parsed TOML; the package
 * and the test source root are given to ScreenshotCodeRenderer instead. An empty render result is
 * an error, and otherwise overwriteScreenshotCode decides whether existing files may be replaced.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.screenshot.ScreenshotCodeParser
import com.solmera.cleanandroidskeleton.screenshot.ScreenshotCodeRenderer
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
public abstract class GenerateScreenshotCodeTask : DefaultTask() {

    @get:Input
    @get:Optional
    public abstract val featurePath: Property<String>

    @get:Input
    @get:Optional
    public abstract val basePackage: Property<String>

    /**
     * Optional at configuration; requiredString is called with it at execution, and
     * resolveSpecFile then resolves the value against the project root.
     */
    @get:Input
    @get:Optional
    public abstract val screenshotSpec: Property<String>

    @get:Input
    public abstract val overwriteScreenshotCode: Property<Boolean>

    @get:Internal
    public abstract val targetRoot: DirectoryProperty

    @TaskAction
    public fun generate() {
        val feature = GeneratorSupport.validateFeaturePath(
            GeneratorSupport.requiredString(featurePath, "featurePath", "-PfeaturePath=checklist"),
        )
        val base = GeneratorSupport.validateBasePackage(
            GeneratorSupport.requiredString(basePackage, "basePackage", "-PbasePackage=com.example"),
        )
        val root = GeneratorSupport.targetRoot(targetRoot)
        val specPath = GeneratorSupport.resolveSpecFile(
            root = root,
            propertyName = "screenshotSpec",
            value = GeneratorSupport.requiredString(
                screenshotSpec,
                "screenshotSpec",
                "-PscreenshotSpec=checklist-screenshot.toml",
            ),
        )
        // The module directory is checked before anything is parsed, so a missing module fails
        // ahead of spec errors.
        GeneratorSupport.requireExistingModule(root, "${feature.filesystemPath}/screenshot")

        // Parsed without feature or package context; those go only to the renderer below.
        val spec = ScreenshotCodeParser.parse(GeneratorSupport.parseToml(specPath))
        // For example, base com.example and packagePath checklist give
        // com.example.checklist.screenshot.
        val screenshotPackage = "$base.${feature.packagePath}.screenshot"
        // The renderer works from the module's src/test/java directory, not from the module root
        // as in the presentation task.
        val moduleRoot = root.resolve(feature.filesystemPath).resolve("screenshot/src/test/java")
        val files = ScreenshotCodeRenderer.buildFiles(
            sourceRoot = moduleRoot,
            screenshotPackage = screenshotPackage,
            spec = spec,
        )
        // Thrown before writeFiles, so an empty result writes nothing.
        if (files.isEmpty()) {
            throw GradleException("The screenshotSpec file contains no supported generation entries.")
        }

        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwriteScreenshotCode))
        printSuccess(feature, root, files)
    }

    private fun printSuccess(feature: FeatureCoordinates, root: Path, files: List<GeneratedFile>) {
        logger.lifecycle(
            buildString {
                appendLine("Screenshot code generated successfully.")
                appendLine()
                appendLine("Feature path:")
                appendLine(feature.gradlePath)
                appendLine()
                appendLine("Generated files:")
                // Paths are relative to the project root and printed with forward slashes on every
                // OS.
                files.forEach { appendLine("- ${root.relativize(it.path).toString().replace('\\', '/')}") }
            },
        )
    }
}
