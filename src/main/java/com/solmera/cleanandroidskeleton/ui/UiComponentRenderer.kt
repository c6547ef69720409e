/*
 * Renders the parsed UI specs into Kotlin source for a module: one Compose component file per
 * component under src/main/java and one preview file per preview under src/debug/java, both in the
 * component subpackage. Each file's text is built line by line with string builders and then
 * wrapped by GeneratorSupport.renderKotlinFile with its package and imports. A preview looks up
 * its component by name to decide how to call it, and gets a placeholder comment instead of a call
 * when no component matches.
 */
package com.solmera.cleanandroidskeleton.ui

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path

internal object UiComponentRenderer {
    /**
     * Returns all component files first, then all preview files, each in spec order; this method
     * only pairs paths with contents and writes nothing itself.
     */
    fun buildFiles(moduleRoot: Path, packageName: String, spec: UiCodeSpec): List<GeneratedFile> {
        // For example, com.example.ui gives com.example.ui.component, which both source sets use.
        val componentPackage = "$packageName.component"
        val mainRoot = moduleRoot.resolve("src/main/java")
        val debugRoot = moduleRoot.resolve("src/debug/java")
        val files = mutableListOf<GeneratedFile>()

        spec.components.forEach { component ->
            files += GeneratedFile(
                path = GeneratorSupport.packageDirectory(mainRoot, componentPackage)
                    .resolve("${component.name}.kt"),
                content = generateComponent(componentPackage, component),
            )
        }

        // Previews live in the debug source set.
        spec.previews.forEach { preview ->
            val component = spec.components.firstOrNull { it.name == preview.componentName }
            // A preview for ProfileCardComponent becomes ProfileCardComponentPreview.kt; component
            // is null when the spec has no component of that name.
            files += GeneratedFile(
                path = GeneratorSupport.packageDirectory(debugRoot, componentPackage)
                    .resolve("${preview.componentName}Preview.kt"),
                content = generatePreview(componentPackage, preview, component),
            )
        }

        return files
    }

    private fun generateComponent(packageName: String, spec: UiComponentSpec): String {
        val imports = buildList {
            add("androidx.compose.foundation.clickable")
            add("androidx.compose.foundation.layout.Box")
            add("androidx.compose.runtime.Composable")
            add("androidx.compose.ui.Modifier")
        }
        val function = buildString {
            // Without a description, the KDoc falls back to the humanized name with the Component
            // suffix removed.
            appendLine(
                GeneratorSupport.renderKDoc(
                    GeneratorSupport.description(
                        spec.description,
                        "Renders the reusable ${GeneratorSupport.humanize(spec.name.removeSuffix("Component"))} UI component.",
                    ),
                ),
            )
            // The generated body never reads state, so the unused-parameter warning is suppressed.
            if (spec.includeState) {
                appendLine("@Suppress(\"UNUSED_PARAMETER\")")
            }
            appendLine("@Composable")
            append("fun ${spec.name}(")
            // Parameters come in the order state, onClick, modifier, content; the trailing content
            // lambda lets callers pass a block, as the generated preview does.
            val parameters = buildList {
                if (spec.includeState) {
                    add("state: ${spec.stateType}")
                }
                if (spec.includeOnClick) {
                    add("onClick: () -> Unit")
                }
                if (spec.includeModifier) {
                    add("modifier: Modifier = Modifier")
                }
                add("content: @Composable () -> Unit = {}")
            }
            if (parameters.isEmpty()) {
                appendLine(") {")
            } else {
                append('\n')
                parameters.forEach { appendLine("    $it,") }
                appendLine(") {")
            }
            // With includeModifier and includeOnClick both true this gives
            // modifier.clickable(onClick = onClick); with includeModifier false and no click
            // handler it is plain Modifier.
            val modifierExpression = if (spec.includeModifier) "modifier" else "Modifier"
            val appliedModifier = if (spec.includeOnClick) {
                "$modifierExpression.clickable(onClick = onClick)"
            } else {
                modifierExpression
            }
            appendLine("    Box(modifier = $appliedModifier) {")
            appendLine("        content()")
            append("    }\n}")
        }
        // The data class is appended only when both a type name and at least one property exist;
        // the parser already requires stateType whenever properties are declared.
        val body = if (spec.stateType != null && spec.stateProperties.isNotEmpty()) {
            buildString {
                appendLine(function)
                append('\n')
                appendLine(GeneratorSupport.renderKDoc("State consumed by ${spec.name}."))
                appendLine("data class ${spec.stateType}(")
                spec.stateProperties.forEach {
                    // Property KDoc is indented four spaces to line up with the constructor
                    // parameters.
                    appendLine(
                        GeneratorSupport.renderKDoc(
                            GeneratorSupport.description(it.description, "Current `${it.name}` component value."),
                            "    ",
                        ),
                    )
                    appendLine("    val ${it.name}: ${it.type},")
                }
                append(")")
            }
        } else {
            function
        }
        return GeneratorSupport.renderKotlinFile(packageName, imports, body)
    }

    /**
     * Builds a preview annotated twice, for light and dark UI modes, that wraps its content in the
     * configured theme composable.
     */
    private fun generatePreview(packageName: String, spec: UiPreviewSpec, component: UiComponentSpec?): String {
        val stateful = spec.stateType != null
        val imports = buildList {
            add("android.content.res.Configuration")
            add("androidx.compose.runtime.Composable")
            add("androidx.compose.material3.Text")
            add("androidx.compose.ui.tooling.preview.Preview")
            if (stateful) {
                add("androidx.compose.ui.tooling.preview.PreviewParameter")
                add("androidx.compose.ui.tooling.preview.PreviewParameterProvider")
            }
            // The theme import lets the themeComposable name used below resolve in the generated
            // file.
            add(spec.themeImport)
        }
        return GeneratorSupport.renderKotlinFile(
            packageName,
            imports,
            buildString {
                appendLine("@Preview(")
                appendLine("    name = \"Light\",")
                appendLine("    showBackground = true,")
                appendLine("    uiMode = Configuration.UI_MODE_NIGHT_NO,")
                appendLine(")")
                appendLine("@Preview(")
                appendLine("    name = \"Dark\",")
                appendLine("    showBackground = true,")
                appendLine("    uiMode = Configuration.UI_MODE_NIGHT_YES,")
                appendLine(")")
                appendLine("@Composable")
                // Stateful previews receive their state from the provider through
                // @PreviewParameter; stateless previews take no parameters.
                if (stateful) {
                    appendLine("private fun ${spec.componentName}Preview(")
                    appendLine("    @PreviewParameter(${spec.stateProviderName}::class)")
                    appendLine("    state: ${spec.stateType},")
                    appendLine(") {")
                } else {
                    appendLine("private fun ${spec.componentName}Preview() {")
                }
                appendLine("    ${spec.themeComposable} {")
                // A component that takes state is called only when the preview has a state to pass.
                if (component != null && (stateful || !component.includeState)) {
                    appendLine("        ${spec.componentName}(")
                    // Passing state by name needs the state parameter, which exists only in the
                    // stateful branch; the condition above keeps it that way.
                    if (component.includeState) {
                        appendLine("            state = state,")
                    }
                    if (component.includeOnClick) {
                        appendLine("            onClick = {},")
                    }
                    appendLine("        ) {")
                    // The component name is shown as text content, so each preview is labelled.
                    appendLine("            Text(\"${spec.componentName}\")")
                    appendLine("        }")
                } else {
                    appendLine("        // Add a representative call to ${spec.componentName} here.")
                }
                appendLine("    }")
                appendLine("}")
                // Declares the provider class that @PreviewParameter refers to above, with an
                // empty sequence of values.
                if (stateful) {
                    append('\n')
                    appendLine("private class ${spec.stateProviderName} :")
                    appendLine("    PreviewParameterProvider<${spec.stateType}> {")
                    appendLine("    override val values: Sequence<${spec.stateType}> =")
                    appendLine("        sequenceOf()")
                    appendLine("}")
                }
            },
        )
    }
}
