/*
 * Turns the parameters array of a TOML table into FunctionParameterSpecs, validating each name and
 * type.
 */
package com.solmera.cleanandroidskeleton.data

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.tomlj.TomlTable

internal object DataFunctionParameterParser {
    /**
     * Error paths carry the entry's index, such as "label.parameters[2]". Duplicate names are
     * rejected only after every entry has parsed.
     */
    fun parse(table: TomlTable, label: String): List<FunctionParameterSpec> =
        GeneratorSupport.tableArray(table, "parameters").mapIndexed { index, parameterTable ->
            FunctionParameterSpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(parameterTable, "name", "$label.parameters[$index]"),
                    "parameter name",
                ),
                type = GeneratorSupport.validateType(
                    GeneratorSupport.string(parameterTable, "type", "$label.parameters[$index]"),
                ),
            )
        }.also { parameters ->
            GeneratorSupport.assertUnique(parameters.map { it.name }, "$label parameter")
        }
}
