/*
 * Turns presentation specs into Kotlin source text: a Parcelable screen-state data class, a sealed
 * interface of user events, and a data class grouping use cases. Each generator builds the body
 * with buildString and writes a KDoc block before the type and before each property or entry, from
 * the spec description plus a default sentence. It then hands the body, the package name and an
 * import list to GeneratorSupport.renderKotlinFile. The generators share no state and can be
 * called in any order.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport

internal object PresentationModelRenderer {
    fun generateScreenState(packageName: String, spec: ScreenStateSpec): String {
        val imports = listOf(
            "android.os.Parcelable",
            "kotlinx.parcelize.Parcelize",
        ) + spec.imports

        return buildString {
            // The default summary removes a trailing ScreenState before humanizing, so
            // LoginScreenState gives a sentence about Login. A name without that suffix is used
            // whole.
            appendLine(
                GeneratorSupport.renderKDoc(
                    GeneratorSupport.description(
                        spec.description,
                        "Immutable UI state for ${GeneratorSupport.humanize(spec.name.removeSuffix("ScreenState"))}.",
                    ),
                ),
            )
            appendLine("@Parcelize")
            appendLine("data class ${spec.name}(")
            spec.properties.forEach { property ->
                appendLine(
                    GeneratorSupport.renderKDoc(
                        GeneratorSupport.description(
                            property.description,
                            "Current `${property.name}` UI value.",
                        ),
                        indent = "    ",
                    ),
                )
                // Every property line ends in a comma, the last one included, which Kotlin accepts
                // as a trailing comma, so the final entry needs no special case.
                appendLine("    val ${property.name}: ${property.type} = ${property.defaultValue},")
            }
            append(") : Parcelable")
        }.let { GeneratorSupport.renderKotlinFile(packageName, imports, it) }
    }

    fun generateEvents(packageName: String, spec: EventsSpec): String {
        // Only data-class entries add extra imports; data-object entries contribute none.
        val imports = listOf("androidx.compose.runtime.Immutable") +
            spec.entries.filterIsInstance<EventEntrySpec.DataClass>().flatMap { it.imports }
        return buildString {
            appendLine(
                GeneratorSupport.renderKDoc(
                    GeneratorSupport.description(
                        spec.description,
                        "User intents accepted by the ${GeneratorSupport.humanize(spec.name.removeSuffix("ScreenToViewModelEvents"))} screen.",
                    ),
                ),
            )
            appendLine("@Immutable")
            appendLine("sealed interface ${spec.name} {")
            // A blank line goes before every entry except the first, which separates the entries
            // without leaving a gap after the opening brace.
            spec.entries.forEachIndexed { index, entry ->
                if (index > 0) appendLine()
                when (entry) {
                    is EventEntrySpec.DataObject -> {
                        appendLine(
                            GeneratorSupport.renderKDoc(
                                GeneratorSupport.description(
                                    entry.description,
                                    "Signals the ${GeneratorSupport.humanize(entry.name)} user intent.",
                                ),
                                indent = "    ",
                            ),
                        )
                        appendLine("    data object ${entry.name} : ${spec.name}")
                    }
                    is EventEntrySpec.DataClass -> {
                        appendLine(
                            GeneratorSupport.renderKDoc(
                                GeneratorSupport.description(
                                    entry.description,
                                    "Carries the ${GeneratorSupport.humanize(entry.name)} user intent.",
                                ),
                                indent = "    ",
                            ),
                        )
                        // Data-class properties are indented eight spaces, one level below the
                        // entry, and have no defaults, so every field must be passed when the
                        // event is created.
                        appendLine("    data class ${entry.name}(")
                        entry.properties.forEach { property ->
                            appendLine(
                                GeneratorSupport.renderKDoc(
                                    GeneratorSupport.description(
                                        property.description,
                                        "Value supplied as `${property.name}` for this intent.",
                                    ),
                                    indent = "        ",
                                ),
                            )
                            appendLine("        val ${property.name}: ${property.type},")
                        }
                        appendLine("    ) : ${spec.name}")
                    }
                }
            }
            append("}")
        }.let { GeneratorSupport.renderKotlinFile(packageName, imports, it) }
    }

    /**
     * Writes a plain data class with no defaults and no Parcelable support; its imports are only
     * spec.imports. The KDoc fallback removes ScreenUseCase, so HomeScreenUseCase gives Home.
     */
    fun generateUseCases(packageName: String, spec: UseCasesSpec): String {
        return buildString {
            appendLine(
                GeneratorSupport.renderKDoc(
                    GeneratorSupport.description(
                        spec.description,
                        "Groups domain operations used by the ${GeneratorSupport.humanize(spec.name.removeSuffix("ScreenUseCase"))} screen.",
                    ),
                ),
            )
            appendLine("data class ${spec.name}(")
            spec.properties.forEach { property ->
                appendLine(
                    GeneratorSupport.renderKDoc(
                        GeneratorSupport.description(
                            property.description,
                            "Domain operation exposed as `${property.name}`.",
                        ),
                        indent = "    ",
                    ),
                )
                appendLine("    val ${property.name}: ${property.type},")
            }
            append(")")
        }.let { GeneratorSupport.renderKotlinFile(packageName, spec.imports, it) }
    }
}
