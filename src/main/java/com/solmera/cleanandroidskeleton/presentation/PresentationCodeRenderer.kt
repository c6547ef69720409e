/*
 * Turns a PresentationCodeSpec into GeneratedFile entries, each pairing a target path with source
 * text from a per-kind renderer. Screens, screen states, events, use cases and view models land in
 * the presentation package under src/main/java. Components go to its component subpackage, and
 * previews go under src/debug/java. Each spec entry yields one file named after it, and the list
 * keeps category order, then spec order within each category.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path

internal object PresentationCodeRenderer {
    /**
     * Only the screen and view model renderers receive basePackage. Entries with the same name in
     * one package produce duplicate paths, since nothing here deduplicates them.
     */
    fun buildFiles(
        moduleRoot: Path,
        presentationPackage: String,
        spec: PresentationCodeSpec,
        basePackage: String = "com.solmera",
    ): List<GeneratedFile> {
        val mainRoot = moduleRoot.resolve("src/main/java")
        // Previews go to the debug source set, which keeps them out of the main sources.
        val debugRoot = moduleRoot.resolve("src/debug/java")
        // Components get their own subpackage, which previews also use when they target a
        // component.
        val componentPackage = "$presentationPackage.component"

        return buildList {
            spec.screens.forEach { screen ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(mainRoot, presentationPackage).resolve("${screen.name}.kt"),
                        content = PresentationComposableRenderer.generateScreen(presentationPackage, screen, basePackage),
                    ),
                )
            }
            spec.screenStates.forEach { screenState ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(mainRoot, presentationPackage).resolve("${screenState.name}.kt"),
                        content = PresentationModelRenderer.generateScreenState(presentationPackage, screenState),
                    ),
                )
            }
            spec.events.forEach { event ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(mainRoot, presentationPackage).resolve("${event.name}.kt"),
                        content = PresentationModelRenderer.generateEvents(presentationPackage, event),
                    ),
                )
            }
            spec.useCases.forEach { useCase ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(mainRoot, presentationPackage).resolve("${useCase.name}.kt"),
                        content = PresentationModelRenderer.generateUseCases(presentationPackage, useCase),
                    ),
                )
            }
            spec.viewModels.forEach { viewModel ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(mainRoot, presentationPackage).resolve("${viewModel.name}.kt"),
                        content = PresentationViewModelRenderer.generate(presentationPackage, viewModel, basePackage),
                    ),
                )
            }
            // The component renderer takes the parent presentation package as well as its own
            // subpackage.
            spec.components.forEach { component ->
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(mainRoot, componentPackage).resolve("${component.name}.kt"),
                        content = PresentationComposableRenderer.generateComponent(componentPackage, presentationPackage, component),
                    ),
                )
            }
            spec.previews.forEach { preview ->
                // Previews of components live next to the component sources.
                val packageName = if (spec.components.any { it.name == preview.composableName }) {
                    componentPackage
                } else {
                    presentationPackage
                }
                add(
                    GeneratedFile(
                        path = GeneratorSupport.packageDirectory(debugRoot, packageName).resolve("${preview.composableName}Preview.kt"),
                        content = PresentationPreviewRenderer.generate(packageName, preview),
                    ),
                )
            }
        }
    }
}
