/*
 * Turns each repository implementation entry under the data.repository section of a parsed TOML
 * document into a RepositoryImplSpec. parse collects and validates the entry names. For each entry
 * it then runs one private parser per sub-array or key of the entry's table, and each parser
 * returns its specs in array order. Every sub-parser builds an error label from the entry name and
 * the zero-based array index, so a failure points at the exact element. Each sub-parser checks its
 * own names for duplicates after mapping, and helpers with an unsupported value stop parsing with
 * a GradleException.
 */
package com.solmera.cleanandroidskeleton.data

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.gradle.api.GradleException
import org.tomlj.TomlTable

internal object DataRepositoryParser {
    /**
     * Entry names are checked for duplicates before any entry is parsed, so a repeated name fails
     * before any spec is built. root is passed to tableNames as it is, and is dereferenced with !!
     * only inside map, once a name has been returned.
     */
    fun parse(root: TomlTable?): List<RepositoryImplSpec> =
        GeneratorSupport.tableNames(root, "data.repository")
            .also { GeneratorSupport.assertUnique(it, "repository implementation") }
            .map { name ->
                GeneratorSupport.validateName(
                    name,
                    Regex("[A-Z][A-Za-z0-9]*RepositoryImpl"),
                    "repository implementation name",
                    "[A-Z][A-Za-z0-9]*RepositoryImpl",
                )
                // checkNotNull turns a missing table into an IllegalStateException with this
                // message instead of handing null to the sub-parsers.
                val table = checkNotNull(root!!.getTable(name)) { "validated table disappeared" }
                // Constructor parameters are parsed before the spec arguments, so their errors are
                // reported ahead of errors in implements or any later key. The arguments below are
                // then evaluated in the order written.
                val constructorParameters = parseConstructorParameters(table, name)
                // For an entry named UserRepositoryImpl this gives
                // data.repository.UserRepositoryImpl, which prefixes every error label of the
                // nested arrays.
                val label = "data.repository.$name"
                // implements must fit [A-Z][A-Za-z0-9]*Repository: UserRepository fits, while
                // userRepository fails because the first character must be A-Z.
                RepositoryImplSpec(
                    name = name,
                    implements = GeneratorSupport.validateName(
                        GeneratorSupport.string(table, "implements", label),
                        Regex("[A-Z][A-Za-z0-9]*Repository"),
                        "implemented repository interface",
                        "[A-Z][A-Za-z0-9]*Repository",
                    ),
                    implementsImport = GeneratorSupport.validateImport(
                        GeneratorSupport.string(table, "implementsImport", label),
                    ),
                    imports = GeneratorSupport.validateImports(
                        GeneratorSupport.stringArray(table, "imports", label),
                    ),
                    constructorParameters = constructorParameters,
                    properties = parseImplementedProperties(table, label),
                    functions = parseImplementedFunctions(table, label),
                    extensionFunctions = parseExtensionFunctions(table, label),
                    helpers = parseRepositoryHelpers(table, label),
                    description = GeneratorSupport.optionalDescription(table, "description", label),
                )
            }

    /**
     * Reads the constructorParameters table array. import and typeImport are optional: they stay
     * null when absent and are validated only when given. Names are checked for repeats within one
     * repository after all entries are mapped.
     */
    private fun parseConstructorParameters(table: TomlTable, repositoryName: String): List<ConstructorParameterSpec> =
        GeneratorSupport.tableArray(table, "constructorParameters").mapIndexed { index, parameter ->
            val label = "data.repository.$repositoryName.constructorParameters[$index]"
            ConstructorParameterSpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(parameter, "name", label),
                    "constructor parameter name",
                ),
                type = GeneratorSupport.validateType(GeneratorSupport.string(parameter, "type", label)),
                import = GeneratorSupport.optionalString(parameter, "import")
                    ?.let { path -> GeneratorSupport.validateImport(path) },
                typeImport = GeneratorSupport.optionalString(parameter, "typeImport")
                    ?.let { path -> GeneratorSupport.validateImport(path) },
            )
        }.also { parameters ->
            GeneratorSupport.assertUnique(parameters.map { it.name }, "$repositoryName constructor parameter")
        }

    /**
     * Each property needs a name, a type and an expression read through GeneratorSupport.code, and
     * property names are checked for repeats within the entry.
     */
    private fun parseImplementedProperties(table: TomlTable, label: String): List<ImplementedPropertySpec> =
        GeneratorSupport.tableArray(table, "properties").mapIndexed { index, property ->
            val propertyLabel = "$label.properties[$index]"
            ImplementedPropertySpec(
                name = GeneratorSupport.validatePropertyName(GeneratorSupport.string(property, "name", propertyLabel)),
                type = GeneratorSupport.validateType(GeneratorSupport.string(property, "type", propertyLabel)),
                expression = GeneratorSupport.code(property, "expression", propertyLabel),
            )
        }.also { properties -> GeneratorSupport.assertUnique(properties.map { it.name }, "$label property") }

    /**
     * suspend defaults to false when absent, and an omitted returnType stays null. Uniqueness is
     * by name alone, so two functions named load with different parameter lists count as
     * duplicates.
     */
    private fun parseImplementedFunctions(table: TomlTable, label: String): List<ImplementedFunctionSpec> =
        GeneratorSupport.tableArray(table, "functions").mapIndexed { index, function ->
            val functionLabel = "$label.functions[$index]"
            ImplementedFunctionSpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(function, "name", functionLabel),
                    "function name",
                ),
                isSuspend = GeneratorSupport.boolean(function, "suspend", false),
                parameters = DataFunctionParameterParser.parse(function, functionLabel),
                returnType = GeneratorSupport.optionalString(function, "returnType")
                    ?.let { type -> GeneratorSupport.validateType(type) },
                expression = GeneratorSupport.code(function, "expression", functionLabel),
            )
        }.also { functions -> GeneratorSupport.assertUnique(functions.map { it.name }, "$label function") }

    /**
     * Unlike plain functions, returnType is required here. Duplicates are keyed by receiver and
     * name together, so String.toEntity and Int.toEntity give distinct keys, while two
     * String.toEntity entries share one.
     */
    private fun parseExtensionFunctions(table: TomlTable, label: String): List<ExtensionFunctionSpec> =
        GeneratorSupport.tableArray(table, "extensionFunctions").mapIndexed { index, function ->
            val functionLabel = "$label.extensionFunctions[$index]"
            ExtensionFunctionSpec(
                receiverType = GeneratorSupport.validateType(GeneratorSupport.string(function, "receiverType", functionLabel)),
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(function, "name", functionLabel),
                    "extension function name",
                ),
                parameters = DataFunctionParameterParser.parse(function, functionLabel),
                returnType = GeneratorSupport.validateType(GeneratorSupport.string(function, "returnType", functionLabel)),
                expression = GeneratorSupport.code(function, "expression", functionLabel),
            )
        }.also { functions ->
            GeneratorSupport.assertUnique(
                functions.map { "${it.receiverType}.${it.name}" },
                "$label extension function",
            )
        }

    /**
     * Only the value local_data_error_catch passes; any other string stops parsing with a
     * GradleException naming the value and the label.
     */
    private fun parseRepositoryHelpers(table: TomlTable, label: String): List<String> =
        GeneratorSupport.stringArray(table, "helpers", label).also { helpers ->
            helpers.forEach { helper ->
                if (helper != "local_data_error_catch") {
                    throw GradleException(
                        "Unsupported repository helper '$helper' for $label. " +
                            "Supported values: local_data_error_catch.",
                    )
                }
            }
            // The allowed-value check runs first, so a list with local_data_error_catch twice
            // passes the loop and is caught only by this duplicate check.
            GeneratorSupport.assertUnique(helpers, "$label helper")
        }
}
