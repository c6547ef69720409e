/*
 * Gradle task that generates shared UI component sources into the project's ui module from a TOML
 * spec. Unlike the feature tasks it takes no feature path, and basePackage is optional: it only
 * decides the package that receives the components. The parsed spec is checked for
 * cross-references against the root and that package, then rendered into files under the ui
 * module. An empty result is an error, and otherwise overwriteUiComponents decides whether
 * existing files may be replaced.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.support.GeneratedFile
import com.solmera.cleanandroidskeleton.ui.UiComponentParser
import com.solmera.cleanandroidskeleton.ui.UiComponentRenderer
import com.solmera.cleanandroidskeleton.ui.UiComponentValidator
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
public abstract class GenerateUiComponentsTask : DefaultTask() {

    @get:Input
    @get:Optional
    public abstract val uiSpec: Property<String>

    /**
     * Optional even at execution: a blank or absent value falls back to a fixed package below.
     */
    @get:Input
    @get:Optional
    public abstract val basePackage: Property<String>

    @get:Input
    public abstract val overwriteUiComponents: Property<Boolean>

    @get:Internal
    public abstract val targetRoot: DirectoryProperty

    @TaskAction
    public fun generate() {
        // The root is resolved first because both the spec lookup and the ui module check are
        // resolved against it.
        val root = GeneratorSupport.targetRoot(targetRoot)
        val specPath = GeneratorSupport.resolveSpecFile(
            root = root,
            propertyName = "uiSpec",
            value = GeneratorSupport.requiredString(
                uiSpec,
                "uiSpec",
                "-PuiSpec=ui-components.toml",
            ),
        )
        // The ui module must already exist; it is checked before the spec is parsed.
        GeneratorSupport.requireExistingModule(root, "ui")
        val spec = UiComponentParser.parse(GeneratorSupport.parseToml(specPath))
        // A value is trimmed and validated only when non-blank, then ".ui" is appended: " com.acme
        // " becomes com.acme.ui, while an absent or blank value gives com.example.ui without any
        // validation.
        val uiPackage = basePackage.orNull?.trim()?.takeIf(String::isNotEmpty)
            ?.let { "${GeneratorSupport.validateBasePackage(it)}.ui" }
            ?: "com.example.ui"
        // Runs after the package is resolved, since it receives uiPackage, and before rendering,
        // so reference errors stop the task before files are built.
        UiComponentValidator.validateCrossReferences(spec, root, uiPackage)
        val moduleRoot = root.resolve("ui")
        val files = UiComponentRenderer.buildFiles(
            moduleRoot = moduleRoot,
            packageName = uiPackage,
            spec = spec,
        )
        // Thrown before writeFiles, so nothing is written.
        if (files.isEmpty()) {
            throw GradleException("The uiSpec file contains no supported generation entries.")
        }

        GeneratorSupport.writeFiles(files, GeneratorSupport.optionalBoolean(overwriteUiComponents))
        printSuccess(root, files, uiPackage)
    }

    private fun printSuccess(root: Path, files: List<GeneratedFile>, uiPackage: String) {
        logger.lifecycle(
            buildString {
                appendLine("UI components generated successfully.")
                appendLine()
                appendLine("UI package:")
                appendLine(uiPackage)
                appendLine()
                appendLine("Generated files:")
                // Paths are relative to the project root and printed with forward slashes on every
                // OS.
                files.forEach { appendLine("- ${root.relativize(it.path).toString().replace('\\', '/')}") }
            },
        )
    }
}
