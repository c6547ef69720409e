/*
 * Turns screen and component specs into Kotlin source text for Composable functions. Each public
 * method builds an import list, a KDoc description (falling back to one derived from the spec
 * name), and a parameter list driven by the spec's include flags. It then wraps the body with
 * GeneratorSupport.renderKotlinFile. Both methods share generateComposableFunction, which emits an
 * empty, documented function stub. Components can also get a data class for their state appended
 * after the function.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport

/** Renders Composable screen and component files. */
object PresentationComposableRenderer {

    /**
     * Only Composable, Modifier and NavigationEvent are imported here. The state and event types
     * written into the parameters get no import, so they must resolve without one.
     */
    fun generateScreen(packageName: String, spec: ScreenSpec, basePackage: String = "com.solmera"): String {
        val imports = buildList {
            add("androidx.compose.runtime.Composable")
            if (spec.includeModifier) {
                add("androidx.compose.ui.Modifier")
            }
            if (spec.includeOnNavigate) {
                add("$basePackage.nav.NavigationEvent")
            }
        }

        // removeSuffix drops only a trailing "Screen". For example, "LoginScreen" is humanized
        // from "Login", while a name without the suffix is humanized unchanged.
        val description = GeneratorSupport.description(
            explicit = spec.description,
            fallback = "Renders the ${GeneratorSupport.humanize(spec.name.removeSuffix("Screen"))} feature screen.",
        )

        // The parameter order is fixed: state, onEvent, onNavigate, then modifier. Modifier comes
        // last because it is the only parameter with a default value.
        val parameters = buildList {
            if (spec.includeState) {
                add("state: ${spec.stateType}")
            }
            if (spec.includeOnEvent) {
                add("onEvent: (${spec.eventType}) -> Unit")
            }
            if (spec.includeOnNavigate) {
                add("onNavigate: (NavigationEvent) -> Unit")
            }
            if (spec.includeModifier) {
                add("modifier: Modifier = Modifier")
            }
        }

        // An empty visibility prefix makes the screen function public.
        val body = generateComposableFunction(spec.name, "", description, parameters)

        return GeneratorSupport.renderKotlinFile(packageName, imports, body)
    }

    fun generateComponent(
        packageName: String,
        presentationPackage: String,
        spec: ComponentSpec,
    ): String {
        val imports = buildList {
            add("androidx.compose.runtime.Composable")
            if (spec.includeModifier) {
                add("androidx.compose.ui.Modifier")
            }
            // The event type is imported from the presentation package because a component is
            // rendered into its own package, which may differ.
            if (spec.includeOnEvent && spec.eventType != null) {
                add("$presentationPackage.${spec.eventType}")
            }
        }

        val description = GeneratorSupport.description(
            explicit = spec.description,
            fallback = "Renders the ${GeneratorSupport.humanize(spec.name.removeSuffix("Component"))} screen component.",
        )

        val parameters = buildList {
            if (spec.includeState) {
                add("state: ${spec.stateType}")
            }
            if (spec.includeOnEvent) {
                add("onEvent: (${spec.eventType}) -> Unit")
            }
            if (spec.includeModifier) {
                add("modifier: Modifier = Modifier")
            }
        }

        // Components are emitted as internal functions, unlike screens.
        val componentFunction = generateComposableFunction(spec.name, "internal ", description, parameters)

        val body = buildString {
            // The state data class is written only when the spec has both properties and a state
            // type. Otherwise the file holds just the function, and the state type must already
            // exist elsewhere.
            if (spec.stateProperties.isNotEmpty() && spec.stateType != null) {
                appendLine(componentFunction)
                appendLine()
                appendLine(GeneratorSupport.renderKDoc("State consumed by ${spec.name}."))
                appendLine("internal data class ${spec.stateType}(")
                spec.stateProperties.forEach { property ->
                    appendLine(
                        GeneratorSupport.renderKDoc(
                            GeneratorSupport.description(
                                explicit = property.description,
                                fallback = "Current `${property.name}` component value.",
                            ),
                            "    ",
                        ),
                    )
                    // Every property, including the last, ends with a comma, which Kotlin accepts
                    // as a trailing comma.
                    appendLine("    val ${property.name}: ${property.type},")
                }
                append(")")
            } else {
                append(componentFunction)
            }
        }

        return GeneratorSupport.renderKotlinFile(packageName, imports, body)
    }

    /** Renders a documented, empty Composable function with the given parameters. */
    private fun generateComposableFunction(
        name: String,
        visibility: String,
        description: String,
        parameters: List<String>,
    ): String = buildString {
        // The suppression is added only when there are parameters, because the stub body never
        // reads them.
        appendLine(GeneratorSupport.renderKDoc(description))
        if (parameters.isNotEmpty()) {
            appendLine("@Suppress(\"UNUSED_PARAMETER\")")
        }
        appendLine("@Composable")
        // The visibility string carries its own trailing space, so "internal " gives "internal fun
        // Name(" and "" gives "fun Name(".
        append("${visibility}fun $name(")
        // With no parameters, the signature closes on the same line as "fun Name() {". Otherwise
        // each parameter goes on its own indented line with a trailing comma.
        if (parameters.isEmpty()) {
            appendLine(") {")
        } else {
            appendLine()
            parameters.forEach { parameter ->
                appendLine("    $parameter,")
            }
            appendLine(") {")
        }
        appendLine("    // Add $name UI here.")
        append("}")
    }
}
