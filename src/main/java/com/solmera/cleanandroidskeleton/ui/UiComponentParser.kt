/*
 * Turns the ui section of a parsed TOML document into a UiCodeSpec, reading each sub-table of
 * ui.component as a component and each sub-table of ui.preview as a preview. Names, types and
 * imports are checked through GeneratorSupport while parsing, and missing required keys raise
 * GradleException, so an invalid configuration fails before anything is rendered. Components and
 * previews are parsed independently; the renderer links a preview to its component later, by name.
 */
package com.solmera.cleanandroidskeleton.ui

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object UiComponentParser {
    /**
     * A missing ui table gives a null root here, which is passed on to both helpers.
     */
    fun parse(parsed: TomlParseResult): UiCodeSpec {
        val root = parsed.getTable("ui")
        return UiCodeSpec(
            components = parseComponents(root?.getTable("component")),
            previews = parsePreviews(root?.getTable("preview")),
        )
    }

    /**
     * Each sub-table name becomes the generated function name and must end in Component, e.g.
     * ProfileCardComponent; its keys configure the generated parameters.
     */
    private fun parseComponents(root: TomlTable?): List<UiComponentSpec> =
        GeneratorSupport.tableNames(root, "ui.component").map { componentName ->
            GeneratorSupport.validateName(componentName, Regex("[A-Z][A-Za-z0-9]*Component"), "UI component name", "*Component")
            // The name came from tableNames over this same root; checkNotNull turns a missing
            // sub-table into an IllegalStateException with that message.
            val table = checkNotNull(root!!.getTable(componentName)) { "validated table disappeared" }
            val includeState = GeneratorSupport.boolean(table, "includeState", false)
            val stateType = GeneratorSupport.optionalString(table, "stateType")
            val stateProperties = parseProperties(table, "ui.component.$componentName")
            // stateType becomes mandatory and must match *ComponentState once the component takes
            // a state parameter or declares state properties; declaring properties alone requires
            // it, even with includeState false.
            if (includeState || stateProperties.isNotEmpty()) {
                GeneratorSupport.validateName(
                    stateType ?: throw GradleException(
                        "ui.component.$componentName.stateType is required when includeState=true or stateProperties are declared.",
                    ),
                    Regex("[A-Z][A-Za-z0-9]*ComponentState"),
                    "component state name",
                    "*ComponentState",
                )
            }
            // Unset flags default to no click handler and to a modifier parameter.
            UiComponentSpec(
                name = componentName,
                stateType = stateType,
                includeState = includeState,
                includeOnClick = GeneratorSupport.boolean(table, "includeOnClick", false),
                includeModifier = GeneratorSupport.boolean(table, "includeModifier", true),
                stateProperties = stateProperties,
                description = GeneratorSupport.optionalDescription(table, "description", "ui.component.$componentName"),
            )
        }

    /**
     * Preview tables are keyed by the name of the component they show, so they follow the same
     * *Component pattern.
     */
    private fun parsePreviews(root: TomlTable?): List<UiPreviewSpec> =
        GeneratorSupport.tableNames(root, "ui.preview").map { previewName ->
            GeneratorSupport.validateName(previewName, Regex("[A-Z][A-Za-z0-9]*Component"), "UI preview component name", "*Component")
            val table = checkNotNull(root!!.getTable(previewName)) { "validated table disappeared" }
            val stateType = GeneratorSupport.optionalString(table, "stateType")
            val stateProviderName = GeneratorSupport.optionalString(table, "stateProviderName")
            // A preview is stateful exactly when stateType is set; it then also needs a provider
            // name like CardParameterProvider, because the renderer declares a class with that
            // name for @PreviewParameter.
            if (stateType != null) {
                GeneratorSupport.validateName(stateType, Regex("[A-Z][A-Za-z0-9]*ComponentState"), "preview state type", "*ComponentState")
                GeneratorSupport.validateName(
                    stateProviderName ?: throw GradleException(
                        "ui.preview.$previewName.stateProviderName is required for stateful previews.",
                    ),
                    Regex("[A-Z][A-Za-z0-9]*ParameterProvider"),
                    "preview state provider name",
                    "*ParameterProvider",
                )
            }
            // themeImport and themeComposable are required strings; the import goes into the
            // preview file and the composable wraps the previewed content.
            UiPreviewSpec(
                componentName = previewName,
                stateType = stateType,
                stateProviderName = stateProviderName,
                themeImport = GeneratorSupport.validateImport(
                    GeneratorSupport.string(table, "themeImport", "ui.preview.$previewName"),
                ),
                themeComposable = GeneratorSupport.validateClassName(
                    GeneratorSupport.string(table, "themeComposable", "ui.preview.$previewName"),
                    "theme composable",
                ),
            )
        }

    /**
     * Reads the stateProperties array of tables, putting the index into each error label, e.g.
     * ui.component.CardComponent.stateProperties[2], so a message points at the failing entry.
     */
    private fun parseProperties(table: TomlTable, label: String): List<UiPropertySpec> {
        val properties = GeneratorSupport.tableArray(table, "stateProperties").mapIndexed { index, property ->
            UiPropertySpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(property, "name", "$label.stateProperties[$index]"),
                ),
                type = GeneratorSupport.validateType(
                    GeneratorSupport.string(property, "type", "$label.stateProperties[$index]"),
                ),
                description = GeneratorSupport.optionalDescription(
                    property,
                    "description",
                    "$label.stateProperties[$index]",
                ),
            )
        }
        // Names are checked only after every entry is parsed, since each becomes a constructor
        // parameter of the same state data class.
        GeneratorSupport.assertUnique(properties.map { it.name }, "$label property")
        return properties
    }
}
