/*
 * Checks that every name a presentation spec refers to can be resolved before any code is
 * rendered, and throws a GradleException at the first name that cannot. validateCrossReferences
 * first collects the declared names from the spec into sets. It then checks each view model's
 * state, event and use-case types, accepting either a name declared in the spec or an existing
 * `.kt` file in the presentation package. Finally it checks that each preview targets a screen or
 * component from the same spec.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.GradleException

/** Validates cross-references within presentation specs before rendering. */
internal object PresentationCodeValidator {

    fun validateCrossReferences(
        spec: PresentationCodeSpec,
        root: Path,
        feature: FeatureCoordinates,
        presentationPackage: String,
    ) {
        // A type that is not declared in the spec still counts as known if a file named after it
        // exists under this source root, inside the presentation package directory.
        val sourceRoot = root.resolve(feature.filesystemPath).resolve("presentation/src/main/java")
        val screenStateNames = spec.screenStates.map { it.name }.toSet()
        val eventNames = spec.events.map { it.name }.toSet()
        val useCaseNames = spec.useCases.map { it.name }.toSet()
        val screenNames = spec.screens.map { it.name }.toSet()
        val componentNames = spec.components.map { it.name }.toSet()
        // Maps each event type name to the set of its entry names. The lookup below uses it to
        // check the individual events a view model handles.
        val eventEntriesByType = spec.events.associate { event ->
            event.name to event.entries.map { entry -> entry.name }.toSet()
        }

        // The checks run in order: state, then event, then use cases. The first failure throws, so
        // any later problems with the same view model are not reported.
        spec.viewModels.forEach { viewModel ->
            if (viewModel.stateType !in screenStateNames &&
                !classExists(sourceRoot, presentationPackage, viewModel.stateType)
            ) {
                throw GradleException(
                    "ViewModel ${viewModel.name} references unknown stateType '${viewModel.stateType}'.",
                )
            }
            if (viewModel.eventType !in eventNames &&
                !classExists(sourceRoot, presentationPackage, viewModel.eventType)
            ) {
                throw GradleException(
                    "ViewModel ${viewModel.name} references unknown eventType '${viewModel.eventType}'.",
                )
            }
            if (viewModel.useCasesType !in useCaseNames &&
                !classExists(sourceRoot, presentationPackage, viewModel.useCasesType)
            ) {
                throw GradleException(
                    "ViewModel ${viewModel.name} references unknown useCasesType '${viewModel.useCasesType}'.",
                )
            }

            // The result is null when the event type was accepted only because its file exists. In
            // that case handled events are not checked, because entries are only known for types
            // declared in the spec.
            val availableEventEntries = eventEntriesByType[viewModel.eventType]
            // Handled events, handler events and the retry event are checked together. For
            // example, if the event type declares entries Submit and Retry, a handler for Cancel
            // fails.
            if (availableEventEntries != null) {
                (viewModel.handledEvents + viewModel.eventHandlers.map { it.event } + viewModel.retryEvent)
                    .forEach { eventName ->
                        if (eventName !in availableEventEntries) {
                            throw GradleException(
                                "ViewModel ${viewModel.name} references unknown event '$eventName'.",
                            )
                        }
                    }
            }
        }

        // Previews are checked only against the spec's own screens and components. Existing files
        // on disk are not consulted here.
        spec.previews.forEach { preview ->
            if (preview.composableName !in screenNames && preview.composableName !in componentNames) {
                throw GradleException(
                    "Preview ${preview.composableName} must reference a screen or component generated from the same TOML file.",
                )
            }
        }
    }

    /**
     * This only tests whether a file named exactly `className.kt` exists in the package directory.
     * The file's contents are not read, so a class declared in a file with another name is not
     * found.
     */
    private fun classExists(sourceRoot: Path, packageName: String, className: String): Boolean {
        val classFile = GeneratorSupport.packageDirectory(sourceRoot, packageName)
            .resolve("$className.kt")
        return Files.isRegularFile(classFile)
    }
}
