/*
 * Reads an array of TOML property tables into PropertySpec values, validating names, types and
 * optional defaults through GeneratorSupport. Bad input fails the Gradle build with a
 * GradleException.
 */
package com.solmera.cleanandroidskeleton.presentation

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.gradle.api.GradleException
import org.tomlj.TomlTable

internal object PresentationPropertyParser {
    fun parse(
        table: TomlTable,
        key: String,
        label: String,
        requireDefault: Boolean,
    ): List<PropertySpec> {
        // Errors name each entry by position; for example, label screenState, key properties and
        // the third entry give screenState.properties[2].
        val properties = GeneratorSupport.tableArray(table, key).mapIndexed { index, entry ->
            val name = GeneratorSupport.validatePropertyName(
                GeneratorSupport.string(entry, "name", "$label.$key[$index]"),
            )
            val type = GeneratorSupport.validateType(
                GeneratorSupport.string(entry, "type", "$label.$key[$index]"),
            )
            val defaultValue = GeneratorSupport.optionalString(entry, "defaultValue")
            // With requireDefault set, a missing defaultValue stops parsing at that entry; a
            // default that is present is checked against the declared type.
            if (requireDefault && defaultValue == null) {
                throw GradleException("Missing required defaultValue for $label.$key[$index].")
            }
            defaultValue?.let { GeneratorSupport.validateDefaultValue(type, it, "$label.$name") }
            PropertySpec(
                name = name,
                type = type,
                defaultValue = defaultValue,
                description = GeneratorSupport.optionalDescription(entry, "description", "$label.$key[$index]"),
            )
        }
        // Duplicate names are checked only after every entry has parsed.
        GeneratorSupport.assertUnique(properties.map(PropertySpec::name), "$label property")
        return properties
    }

    /**
     * A null type throws; any other value is validated and returned.
     */
    fun requireType(type: String?, label: String): String = type?.let(GeneratorSupport::validateType)
        ?: throw GradleException("Missing required TOML value $label.")
}
