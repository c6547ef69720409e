/*
 * Turns the contractTest section of a parsed TOML document into a FeatureContractTestSpec,
 * throwing GradleException on invalid input. parse reads each table under contractTest.suite and
 * passes it to parseSuite. parseSuite validates the suite's fields and builds its cases through
 * parseCase, using enumValue for layer and source set. The object holds no state.
 */
package com.solmera.cleanandroidskeleton.contracttest

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object FeatureContractTestParser {
    fun parse(parsed: TomlParseResult): FeatureContractTestSpec {
        val root = parsed.getTable("contractTest")
        val suitesTable = root?.getTable("suite")
        val names = GeneratorSupport.tableNames(suitesTable, "contractTest.suite")
        // Duplicate suite names are checked before any suite is parsed; suites keep the order of
        // names.
        GeneratorSupport.assertUnique(names, "contract test suite")
        return FeatureContractTestSpec(
            names.map { name ->
                parseSuite(
                    name = name,
                    table = checkNotNull(suitesTable?.getTable(name)),
                )
            },
        )
    }

    private fun parseSuite(name: String, table: TomlTable): ContractTestSuiteSpec {
        // FooContract passes; fooTest and FooSpec fail.
        GeneratorSupport.validateName(
            value = name,
            regex = Regex("[A-Z][A-Za-z0-9]*(Test|Contract)"),
            label = "contract test suite name",
            expected = "*Test or *Contract",
        )
        val path = "contractTest.suite.$name"
        val layer = enumValue<ContractTestLayer>(
            value = GeneratorSupport.string(table, "layer", path),
            label = "$path.layer",
        ) { it.directoryName }
        // sourceSet defaults to "test" and, like layer, is matched against each constant's
        // directoryName.
        val sourceSet = enumValue<ContractTestSourceSet>(
            value = GeneratorSupport.optionalString(table, "sourceSet") ?: "test",
            label = "$path.sourceSet",
        ) { it.directoryName }
        // androidTest is allowed only with the DATA or PRESENTATION layer.
        if (
            sourceSet == ContractTestSourceSet.ANDROID_TEST &&
            layer !in setOf(ContractTestLayer.DATA, ContractTestLayer.PRESENTATION)
        ) {
            throw GradleException(
                "$path.sourceSet=androidTest is supported only for data persistence or presentation behavior."
            )
        }
        // Each annotation is one line: @, a name, and an optional parenthesised argument. @Ignore
        // and @Tag("slow") pass; Ignore fails.
        val annotations = GeneratorSupport.stringArray(table, "annotations", path).onEach { annotation ->
            if (!Regex("@[A-Za-z][A-Za-z0-9_.]*(\\([^\\n]*\\))?").matches(annotation)) {
                throw GradleException("Invalid annotation '$annotation' in $path.annotations.")
            }
        }
        val packageSuffix = GeneratorSupport.optionalString(table, "packageSuffix") ?: "contract"
        // Lowercase dot-separated segments: contract.fake passes, Contract and a..b fail.
        if (!Regex("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*").matches(packageSuffix)) {
            throw GradleException("Invalid $path.packageSuffix '$packageSuffix'.")
        }
        val superType = GeneratorSupport.optionalCode(table, "superType")
        // superType must be a single line without backticks.
        if (superType != null && (superType.contains('\n') || superType.contains('`'))) {
            throw GradleException("Invalid $path.superType '$superType'.")
        }

        // Each case path carries its index, e.g. contractTest.suite.FooTest.cases[0], so errors
        // point at the failing entry.
        val cases = GeneratorSupport.tableArray(table, "cases").mapIndexed { index, caseTable ->
            parseCase(caseTable, "$path.cases[$index]")
        }
        GeneratorSupport.assertUnique(cases.map(ContractTestCaseSpec::name), "$path case")

        val isAbstract = GeneratorSupport.boolean(table, "abstract", false)
        // A suite without cases, superType or abstract=true is rejected.
        if (cases.isEmpty() && superType == null && !isAbstract) {
            throw GradleException(
                "Contract test suite $name must declare a case, a superType, or abstract=true."
            )
        }

        return ContractTestSuiteSpec(
            name = name,
            layer = layer,
            sourceSet = sourceSet,
            packageSuffix = packageSuffix,
            imports = GeneratorSupport.validateImports(GeneratorSupport.stringArray(table, "imports", path)),
            annotations = annotations,
            isAbstract = isAbstract,
            superType = superType,
            properties = GeneratorSupport.stringArray(table, "properties", path),
            beforeEach = GeneratorSupport.optionalCode(table, "beforeEach"),
            afterEach = GeneratorSupport.optionalCode(table, "afterEach"),
            cases = cases,
        )
    }

    /**
     * name and then are required; given and when are optional; runTest defaults to false.
     */
    private fun parseCase(table: TomlTable, path: String): ContractTestCaseSpec {
        val caseName = GeneratorSupport.string(table, "name", path)
        // "returns empty list" passes; "-bad" fails because the first character must be a letter
        // or digit.
        if (!Regex("[A-Za-z0-9][A-Za-z0-9 _-]*").matches(caseName)) {
            throw GradleException("Invalid contract test case name '$caseName' in $path.")
        }
        return ContractTestCaseSpec(
            name = caseName,
            runTest = GeneratorSupport.boolean(table, "runTest", false),
            given = GeneratorSupport.optionalCode(table, "given"),
            whenever = GeneratorSupport.optionalCode(table, "when"),
            then = GeneratorSupport.code(table, "then", path),
        )
    }

    /**
     * Returns the first constant whose selector string equals value; otherwise the error lists all
     * selector strings joined by " or ".
     */
    private inline fun <reified T> enumValue(
        value: String,
        label: String,
        crossinline selector: (T) -> String,
    ): T where T : Enum<T> =
        enumValues<T>().firstOrNull { selector(it) == value } ?: throw GradleException(
            "Invalid $label '$value'. Use ${enumValues<T>().joinToString(" or ") { selector(it) }}."
        )
}
