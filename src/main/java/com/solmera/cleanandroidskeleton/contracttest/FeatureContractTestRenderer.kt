/*
 * Turns a contract-test specification into generated Kotlin JUnit test sources, one file per
 * suite. For each suite, buildFiles works out the package and source-set directory and asks
 * renderSuite for the file text. renderSuite builds the import list from the suite's features and
 * assembles the class body as plain text, then hands both to GeneratorSupport with the package.
 * appendScenario and indentCode lay out each case's Given/When/Then blocks at the depth of the
 * enclosing method.
 */
package com.solmera.cleanandroidskeleton.contracttest

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path

internal object FeatureContractTestRenderer {
    fun buildFiles(
        featureRoot: Path,
        featurePackage: String,
        spec: FeatureContractTestSpec,
    ): List<GeneratedFile> {
        return spec.suites.map { suite ->
            val suitePackage = "$featurePackage.${suite.layer.directoryName}.${suite.packageSuffix}"
            // The layer's module holds the suite under its source set, for example
            // featureRoot/data/src/test/java.
            val targetRoot = featureRoot
                .resolve(suite.layer.directoryName)
                .resolve("src/${suite.sourceSet.directoryName}/java")
            GeneratedFile(
                path = GeneratorSupport.packageDirectory(targetRoot, suitePackage).resolve("${suite.name}.kt"),
                content = renderSuite(suitePackage, suite),
            )
        }
    }

    private fun renderSuite(
        suitePackage: String,
        suite: ContractTestSuiteSpec,
    ): String {
        // Imports follow what the suite uses: a suite with no cases gets no Test import, and
        // runTest is imported if at least one case needs it. Suite imports are appended
        // afterwards, and duplicates are not removed here.
        val imports = buildList {
            if (suite.cases.isNotEmpty()) {
                add("org.junit.Test")
            }
            if (suite.beforeEach != null) {
                add("org.junit.Before")
            }
            if (suite.afterEach != null) {
                add("org.junit.After")
            }
            if (suite.cases.any { it.runTest }) {
                add("kotlinx.coroutines.test.runTest")
            }
            addAll(suite.imports)
        }

        val declaration = buildString {
            suite.annotations.forEach { annotation ->
                appendLine(annotation)
            }
            if (suite.isAbstract) {
                append("abstract ")
            }
            append("class ${suite.name}")
            suite.superType?.let { superType ->
                append(" : $superType")
            }
            appendLine(" {")
            // Each property is indented one level and followed by a blank line, separating it from
            // setUp, tearDown or the first test.
            suite.properties.forEach { property ->
                appendLine(indentCode(property, indent = "    "))
                appendLine()
            }
            suite.beforeEach?.let { setUp ->
                appendLine("    @Before")
                appendLine("    fun setUp() {")
                appendLine(indentCode(setUp, indent = "        "))
                appendLine("    }")
                appendLine()
            }
            suite.afterEach?.let { tearDown ->
                appendLine("    @After")
                appendLine("    fun tearDown() {")
                appendLine(indentCode(tearDown, indent = "        "))
                appendLine("    }")
                appendLine()
            }
            // A blank line separates cases but is skipped after the last one, so the closing brace
            // follows it directly.
            suite.cases.forEachIndexed { index, case ->
                appendLine("    @Test")
                // runTest cases become expression-bodied functions returning runTest's result, so
                // their scenario sits one level deeper (twelve spaces instead of eight).
                if (case.runTest) {
                    appendLine("    fun `${case.name}`() =")
                    appendLine("        runTest {")
                    appendScenario(case, indent = "            ")
                    appendLine("        }")
                } else {
                    appendLine("    fun `${case.name}`() {")
                    appendScenario(case, indent = "        ")
                    appendLine("    }")
                }
                if (index != suite.cases.lastIndex) {
                    appendLine()
                }
            }
            appendLine("}")
        }

        return GeneratorSupport.renderKotlinPoetFile(
            packageName = suitePackage,
            imports = imports,
            body = declaration,
        )
    }

    private fun StringBuilder.appendScenario(
        case: ContractTestCaseSpec,
        indent: String,
    ) {
        // Given and When are optional and their headings are omitted when null, while Then is
        // always written.
        case.given?.let {
            appendLine("$indent// Given")
            appendLine(indentCode(it, indent = indent))
        }
        case.whenever?.let {
            appendLine("$indent// When")
            appendLine(indentCode(it, indent = indent))
        }
        appendLine("$indent// Then")
        appendLine(indentCode(case.then, indent = indent))
    }

    private fun indentCode(
        code: String,
        indent: String,
    ): String {
        // Blank lines stay unindented so no trailing whitespace is emitted; "a\n\nb" with indent "
        // " becomes "  a\n\n  b".
        return code.lineSequence().joinToString(separator = "\n") { line ->
            if (line.isBlank()) line else indent + line
        }
    }
}
