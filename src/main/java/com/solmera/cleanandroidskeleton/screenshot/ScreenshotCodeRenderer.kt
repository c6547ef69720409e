/*
 * Renders Paparazzi screenshot test sources, writing one file per test spec named after the test
 * in the package directory. generateTest builds an import list and a class body as text, then
 * passes both to GeneratorSupport.renderKotlinPoetFile. A non-null stateType switches the output
 * to a JUnit Parameterized class with a companion cases() list, a per-case snapshot name, a
 * dark-theme argument and a generated case data class. Otherwise the output is one plain snapshot
 * test. Small helpers supply the theme arguments, the default composable call and the indentation
 * of code taken from the spec.
 */
package com.solmera.cleanandroidskeleton.screenshot

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path

internal object ScreenshotCodeRenderer {
    /**
     * Output order follows spec.tests, and an empty test list yields no files.
     */
    fun buildFiles(
        sourceRoot: Path,
        screenshotPackage: String,
        spec: ScreenshotCodeSpec
    ): List<GeneratedFile> =
        spec.tests.map { test ->
            GeneratedFile(
                GeneratorSupport.packageDirectory(sourceRoot, screenshotPackage)
                    .resolve("${test.name}.kt"),
                generateTest(screenshotPackage, test)
            )
        }

    private fun generateTest(packageName: String, spec: ScreenshotTestSpec): String {
        // Only stateType decides parameterized mode, so caseType and cases are ignored when it is
        // null.
        val stateful = spec.stateType != null
        val imports = buildList {
            add("app.cash.paparazzi.DeviceConfig")
            add("app.cash.paparazzi.Paparazzi")
            add("org.junit.Rule")
            add("org.junit.Test")
            if (stateful) {
                add("org.junit.runner.RunWith")
                add("org.junit.runners.Parameterized")
            }
            add(spec.composableImport)
            // The state import is added only when present, and spec.imports is appended unchanged
            // after the fixed entries.
            spec.stateImport?.let(::add)
            add(spec.themeImport)
            addAll(spec.imports)
        }

        val body = buildString {
            if (stateful) {
                appendLine("@RunWith(Parameterized::class)")
                appendLine("class ${spec.name}(")
                // The Parameterized runner builds one instance per element returned by the
                // generated cases().
                appendLine("    private val case: ${spec.caseType},")
                appendLine(") {")
            } else {
                appendLine("class ${spec.name} {")
            }
            appendLine("    @get:Rule")
            appendLine("    val paparazzi = Paparazzi(deviceConfig = ${spec.deviceConfig}, maxPercentDifference = ${spec.maxPercentDifference})")
            appendLine()
            appendLine("    @Test")
            appendLine("    fun screen() {")
            if (stateful) {
                // Naming each snapshot after its case keeps the images of different cases apart.
                appendLine("        paparazzi.snapshot(name = case.name) {")
            } else {
                appendLine("        paparazzi.snapshot {")
            }
            appendLine("            ${spec.themeComposable}${themeArguments(stateful)} {")
            // A spec-supplied call replaces the default call, and 16 spaces of indent place it
            // inside the theme lambda.
            appendLine(indentCode(spec.call ?: defaultComposableCall(spec), "                "))
            appendLine("            }")
            appendLine("        }")
            appendLine("    }")

            if (stateful) {
                appendLine()
                appendLine("    companion object {")
                appendLine("        @JvmStatic")
                // "{0}" labels each run with the case's toString, which the generated case class
                // overrides to return its name.
                appendLine("        @Parameterized.Parameters(name = \"{0}\")")
                appendLine("        fun cases() =")
                appendLine("            listOf(")
                spec.cases.forEach { case ->
                    appendLine("                ${spec.caseType}(")
                    appendLine("                    name = \"${case.name}\",")
                    appendLine("                    state =")
                    // The state code is indented 24 spaces so that it sits under "state =".
                    appendLine(indentCode(case.state ?: "", "                        ") + ",")
                    // The argument is emitted only when true, because the case class defaults
                    // darkTheme to false.
                    if (case.darkTheme) {
                        appendLine("                    darkTheme = true,")
                    }
                    appendLine("                ),")
                }
                appendLine("            )")
                appendLine("    }")
            }
            appendLine("}")

            if (stateful) {
                appendLine()
                appendLine("data class ${spec.caseType}(")
                appendLine("    val name: String,")
                appendLine("    val state: ${spec.stateType},")
                appendLine("    val darkTheme: Boolean = false,")
                appendLine(") {")
                appendLine("    override fun toString() = name")
                appendLine("}")
            }
        }

        return GeneratorSupport.renderKotlinPoetFile(packageName, imports, body)
    }

    /**
     * Only the stateful class has a case to read, so the plain theme call gets no arguments.
     */
    private fun themeArguments(stateful: Boolean): String =
        if (stateful) "(darkTheme = case.darkTheme)" else ""

    private fun defaultComposableCall(spec: ScreenshotTestSpec): String =
        if (spec.stateType == null) {
            "${spec.composableName}()"
        } else {
            "${spec.composableName}(state = case.state)"
        }

    /**
     * Blank lines stay unindented, so "a\n\nb" with indent "  " becomes "  a\n\n  b".
     */
    private fun indentCode(code: String, indent: String): String =
        code.lineSequence().joinToString("\n") { line ->
            if (line.isBlank()) line else indent + line
        }
}
