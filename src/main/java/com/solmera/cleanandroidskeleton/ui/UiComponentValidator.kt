package com.solmera.cleanandroidskeleton.ui

import com.solmera.cleanandroidskeleton.GeneratorSupport
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.GradleException

internal object UiComponentValidator {
    /**
     * Fails the build on the first preview whose component is neither declared in this spec nor
     * already present on disk in the package that the components are written to.
     */
    fun validateCrossReferences(spec: UiCodeSpec, root: Path, uiPackage: String) {
        val componentNames = spec.components.map { it.name }.toSet()
        val sourceRoot = root.resolve("ui/src/main/java")
        spec.previews.forEach { preview ->
            if (preview.componentName !in componentNames && !classExists(sourceRoot, uiPackage, preview.componentName)) {
                throw GradleException(
                    "Preview ${preview.componentName} must reference a UI component generated from the same TOML file or already present in ui/.",
                )
            }
        }
    }

    /**
     * Only checks that <className>.kt exists in the component package directory; the file's
     * contents are never read.
     */
    private fun classExists(sourceRoot: Path, uiPackage: String, className: String): Boolean =
        Files.isRegularFile(
            GeneratorSupport.packageDirectory(sourceRoot, "$uiPackage.component").resolve("$className.kt"),
        )
}
