/*
 * Turns the screenshot test tables of a parsed TOML document into a ScreenshotCodeSpec. parse
 * hands the optional test subtable to parseTests, which requires unique names ending in
 * ScreenshotTest, validates each test's imports and names through GeneratorSupport, and fills in
 * defaults. parseCases reads each test's cases array and asks for state code only when the test
 * has a stateType. A test with a stateType but no cases is rejected with a GradleException.
 */
package com.solmera.cleanandroidskeleton.screenshot

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object ScreenshotCodeParser {
    fun parse(parsed: TomlParseResult): ScreenshotCodeSpec {
        // root is null when the document has no screenshot table, and the safe call passes that
        // null on to parseTests.
        val root = parsed.getTable("screenshot")
        return ScreenshotCodeSpec(
            tests = parseTests(root?.getTable("test")),
        )
    }

    private fun parseTests(root: TomlTable?): List<ScreenshotTestSpec> {
        val names = GeneratorSupport.tableNames(root, "screenshot.test")
        GeneratorSupport.assertUnique(names, "screenshot test")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*ScreenshotTest"), "screenshot test name", "*ScreenshotTest")
            // Each name was read from root, so root was non-null and held that table; the checks
            // turn a broken assumption into an exception.
            val table = checkNotNull(root!!.getTable(name)) { "validated table disappeared" }
            val stateType = GeneratorSupport.optionalString(table, "stateType")?.let { GeneratorSupport.validateType(it) }
            val cases = parseCases(table, "screenshot.test.$name", stateType)
            // A stateType is only used through each case's state code, so it needs at least one
            // case; tests without a stateType may have none.
            if (stateType != null && cases.isEmpty()) {
                throw GradleException("Screenshot test $name must declare at least one case when stateType is set.")
            }
            // Defaults: a test named LoginScreenshotTest gets caseType LoginScreenshotCase, device
            // DeviceConfig.PIXEL_6 and maxPercentDifference 1.0.
            ScreenshotTestSpec(
                name = name,
                imports = GeneratorSupport.validateImports(GeneratorSupport.stringArray(table, "imports", "screenshot.test.$name")),
                composableImport = GeneratorSupport.validateImport(GeneratorSupport.string(table, "composableImport", "screenshot.test.$name")),
                stateImport = GeneratorSupport.optionalString(table, "stateImport")?.let { GeneratorSupport.validateImport(it) },
                themeImport = GeneratorSupport.validateImport(GeneratorSupport.string(table, "themeImport", "screenshot.test.$name")),
                themeComposable = GeneratorSupport.validateClassName(GeneratorSupport.string(table, "themeComposable", "screenshot.test.$name"), "theme composable"),
                composableName = GeneratorSupport.validateClassName(GeneratorSupport.string(table, "composableName", "screenshot.test.$name"), "screenshot composable name"),
                stateType = stateType,
                caseType = GeneratorSupport.optionalString(table, "caseType")?.let { GeneratorSupport.validateClassName(it, "screenshot case type") } ?: "${name.removeSuffix("Test")}Case",
                call = GeneratorSupport.optionalCode(table, "call"),
                deviceConfig = GeneratorSupport.optionalString(table, "deviceConfig") ?: "DeviceConfig.PIXEL_6",
                maxPercentDifference = table.getDouble("maxPercentDifference") ?: 1.0,
                cases = cases,
            )
        }
    }

    private fun parseCases(
        table: TomlTable,
        label: String,
        stateType: String?,
    ): List<ScreenshotCaseSpec> {
        // The index builds error labels such as screenshot.test.LoginScreenshotTest.cases[0];
        // darkTheme defaults to false.
        val cases = GeneratorSupport.tableArray(table, "cases").mapIndexed { index, caseTable ->
            ScreenshotCaseSpec(
                name = GeneratorSupport.string(caseTable, "name", "$label.cases[$index]"),
                state = if (stateType != null) GeneratorSupport.code(caseTable, "state", "$label.cases[$index]") else null,
                darkTheme = GeneratorSupport.boolean(caseTable, "darkTheme", false),
            )
        }
        // Duplicates are checked only after every case has parsed, so a missing field is reported
        // before a repeated name.
        GeneratorSupport.assertUnique(cases.map(ScreenshotCaseSpec::name), "$label case")
        return cases
    }
}
