/*
 * Generates a Compose preview file: a private preview function with light and dark @Preview
 * variants, wrapped in the configured theme, plus an optional PreviewParameterProvider. A single
 * check of whether spec.stateType is set decides the tooling imports, the function signature, the
 * default call and whether the provider class is emitted, which keeps them consistent. A
 * navPreviewRoute adds @NavPreview and its import.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport

internal object PresentationPreviewRenderer {
    fun generate(packageName: String, spec: PreviewSpec): String {
        val hasStateParameter = spec.stateType != null
        val imports = buildList {
            add("android.content.res.Configuration")
            add("androidx.compose.runtime.Composable")
            add("androidx.compose.ui.tooling.preview.Preview")
            if (hasStateParameter) {
                add("androidx.compose.ui.tooling.preview.PreviewParameter")
                add("androidx.compose.ui.tooling.preview.PreviewParameterProvider")
            }
            if (spec.navPreviewRoute != null) {
                add("com.github.skydoves.navgraph.annotations.NavPreview")
            }
            add(spec.themeImport)
        }
        return buildString {
            spec.navPreviewRoute?.let {
                // The route is written as a class literal, so a route of HomeRoute gives route =
                // HomeRoute::class.
                appendLine("@NavPreview(route = $it::class, primary = ${spec.navPreviewPrimary})")
            }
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
            appendComposableFunctionSignature(spec, hasStateParameter)
            appendLine("    ${spec.themeComposable} {")
            // A custom spec.call replaces the default invocation, and either one is indented eight
            // spaces to sit inside the theme block.
            appendLine(indentCode(spec.call ?: defaultPreviewCall(spec), indent = "        "))
            appendLine("    }")
            appendLine("}")
            appendStateProvider(spec, hasStateParameter)
        }.let { GeneratorSupport.renderKotlinFile(packageName, imports, it) }
    }

    /**
     * The parameter is named state so that it matches the call built by defaultPreviewCall.
     */
    private fun StringBuilder.appendComposableFunctionSignature(spec: PreviewSpec, hasStateParameter: Boolean) {
        if (hasStateParameter) {
            appendLine("private fun ${spec.composableName}Preview(")
            appendLine("    @PreviewParameter(${spec.stateProviderName}::class)")
            appendLine("    state: ${spec.stateType},")
            appendLine(") {")
        } else {
            appendLine("private fun ${spec.composableName}Preview() {")
        }
    }

    private fun StringBuilder.appendStateProvider(spec: PreviewSpec, hasStateParameter: Boolean) {
        if (!hasStateParameter) return
        appendLine()
        appendLine("private class ${spec.stateProviderName} :")
        appendLine("    PreviewParameterProvider<${spec.stateType}> {")
        appendLine("    override val values: Sequence<${spec.stateType}> =")
        if (spec.stateValues.isEmpty()) {
            appendLine("        sequenceOf()")
        } else {
            appendLine("        sequenceOf(")
            // A value may span several lines. It is indented twelve spaces and trimmed at the end,
            // so the comma lands after its last line.
            spec.stateValues.forEach { value ->
                appendLine(indentCode(value, indent = "            ").trimEnd() + ",")
            }
            appendLine("        )")
        }
        appendLine("}")
    }

    private fun defaultPreviewCall(spec: PreviewSpec): String = if (spec.stateType == null) {
        "${spec.composableName}()"
    } else {
        "${spec.composableName}(state = state)"
    }

    /**
     * Blank lines are left without indentation, so the output never gets lines that hold only
     * whitespace.
     */
    private fun indentCode(code: String, indent: String): String = code.lineSequence().joinToString("\n") { line ->
        if (line.isBlank()) line else indent + line
    }
}
