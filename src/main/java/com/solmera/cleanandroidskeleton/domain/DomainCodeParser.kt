/*
 * Converts the parsed TOML document's "domain" table into a DomainCodeSpec of model, repository
 * and use-case specs. parse hands the three subtables "model", "repository" and "usecase" to
 * separate section parsers. Each section parser gets table names from GeneratorSupport.tableNames,
 * rejects duplicates, validates each name and builds one spec per entry. Shared helpers read
 * properties, functions, parameters and constructor parameters, and each checks that names are
 * unique within its own list. The object keeps no state, so calls need no particular order.
 */
package com.solmera.cleanandroidskeleton.domain

import com.solmera.cleanandroidskeleton.GeneratorSupport
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object DomainCodeParser {
    fun parse(parsed: TomlParseResult): DomainCodeSpec {
        // When the document has no "domain" table this is null, and the safe calls pass null on to
        // every section parser.
        val domain = parsed.getTable("domain")
        return DomainCodeSpec(
            models = parseModels(domain?.getTable("model")),
            repositories = parseRepositories(domain?.getTable("repository")),
            useCases = parseUseCases(domain?.getTable("usecase")),
        )
    }

    private fun parseModels(root: TomlTable?): List<ModelSpec> {
        val names = GeneratorSupport.tableNames(root, "domain.model")
        GeneratorSupport.assertUnique(names, "domain model")
        return names.map { name ->
            GeneratorSupport.validateClassName(name, "domain model name")
            // The non-null assertion and checkNotNull rely on every name from tableNames being a
            // key of root. So root cannot be null here and the named table exists.
            val table = checkNotNull(root!!.getTable(name)) { "validated table disappeared" }
            // The "kind" string picks the spec type: "data_class" builds a DataClassSpec,
            // "enum_class" builds an EnumClassSpec, and any other value stops the build with a
            // message naming the kind and the model.
            when (val kind = GeneratorSupport.string(table, "kind", "domain.model.$name")) {
                "data_class" -> {
                    val properties = parseProperties(table, "domain.model.$name")
                    // A data class model with an empty property list is rejected, so every
                    // DataClassSpec carries at least one property.
                    if (properties.isEmpty()) {
                        throw GradleException("Data class model $name must declare at least one property.")
                    }
                    DataClassSpec(
                        name = name,
                        description = GeneratorSupport.optionalDescription(table, "description", "domain.model.$name"),
                        imports = GeneratorSupport.validateImports(
                            GeneratorSupport.stringArray(table, "imports", "domain.model.$name"),
                        ),
                        properties = properties,
                    )
                }
                "enum_class" -> {
                    val values = GeneratorSupport.stringArray(table, "values", "domain.model.$name", true)
                    if (values.isEmpty()) {
                        throw GradleException("Enum model $name must declare at least one value.")
                    }
                    // Each enum value is checked on its own after the emptiness check, and the
                    // list keeps its declared order.
                    values.forEach { GeneratorSupport.validateEnumValue(it) }
                    EnumClassSpec(
                        name = name,
                        values = values,
                        description = GeneratorSupport.optionalDescription(table, "description", "domain.model.$name"),
                    )
                }
                else -> throw GradleException("Unsupported domain model kind '$kind' for $name.")
            }
        }
    }

    private fun parseRepositories(root: TomlTable?): List<RepositorySpec> {
        val names = GeneratorSupport.tableNames(root, "domain.repository")
        GeneratorSupport.assertUnique(names, "domain repository")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Repository"), "domain repository name", "[A-Z][A-Za-z0-9]*Repository")
            val table = checkNotNull(root!!.getTable(name)) { "validated table disappeared" }
            RepositorySpec(
                name = name,
                description = GeneratorSupport.optionalDescription(table, "description", "domain.repository.$name"),
                imports = GeneratorSupport.validateImports(
                    GeneratorSupport.stringArray(table, "imports", "domain.repository.$name"),
                ),
                properties = parseInterfaceProperties(table, "domain.repository.$name"),
                functions = parseFunctions(table, "domain.repository.$name"),
            )
        }
    }

    private fun parseUseCases(root: TomlTable?): List<UseCaseSpec> {
        val names = GeneratorSupport.tableNames(root, "domain.usecase")
        GeneratorSupport.assertUnique(names, "domain use case")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*UseCase"), "domain use case name", "[A-Z][A-Za-z0-9]*UseCase")
            val table = checkNotNull(root!!.getTable(name)) { "validated table disappeared" }
            UseCaseSpec(
                name = name,
                description = GeneratorSupport.optionalDescription(table, "description", "domain.usecase.$name"),
                imports = GeneratorSupport.validateImports(
                    GeneratorSupport.stringArray(table, "imports", "domain.usecase.$name"),
                ),
                constructorParameters = parseConstructorParameters(table, "domain.usecase.$name"),
                invoke = parseInvoke(table, "domain.usecase.$name"),
            )
        }
    }

    private fun parseInterfaceProperties(table: TomlTable, label: String): List<InterfacePropertySpec> {
        val properties = GeneratorSupport.tableArray(table, "properties").mapIndexed { index, item ->
            InterfacePropertySpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(item, "name", "$label.properties[$index]"),
                ),
                type = GeneratorSupport.validateType(
                    GeneratorSupport.string(item, "type", "$label.properties[$index]"),
                ),
                description = GeneratorSupport.optionalDescription(item, "description", "$label.properties[$index]"),
            )
        }
        // Duplicate names are checked only after every item is parsed, so a bad name or type in a
        // later item is reported before a duplicate.
        GeneratorSupport.assertUnique(properties.map { it.name }, "$label property")
        return properties
    }

    private fun parseFunctions(table: TomlTable, label: String): List<DomainFunctionSpec> {
        val functions = GeneratorSupport.tableArray(table, "functions").mapIndexed { index, item ->
            val itemLabel = "$label.functions[$index]"
            DomainFunctionSpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(item, "name", itemLabel),
                    "function name",
                ),
                isSuspend = GeneratorSupport.boolean(item, "suspend", false),
                parameters = parseFunctionParameters(item, itemLabel),
                returnType = GeneratorSupport.optionalString(item, "returnType")?.let(GeneratorSupport::validateType),
                description = GeneratorSupport.optionalDescription(item, "description", itemLabel),
            )
        }
        // Function names must be unique, so overloads that share a name with different parameters
        // are rejected.
        GeneratorSupport.assertUnique(functions.map { it.name }, "$label function")
        return functions
    }

    private fun parseConstructorParameters(
        table: TomlTable,
        label: String,
    ): List<DomainConstructorParameterSpec> {
        // An explicit, non-empty "constructorParameters" array wins, and "repositoryType" and
        // "repositoryProperty" are then ignored.
        val explicit = GeneratorSupport.tableArray(table, "constructorParameters")
        val parsed = if (explicit.isNotEmpty()) {
            explicit.mapIndexed { index, item ->
                parseConstructorParameter(item, "$label.constructorParameters[$index]")
            }
        } else {
            // This is the shorthand form. For example, repositoryType = "UserRepository" without
            // repositoryProperty yields one parameter named "repository" of type UserRepository.
            // If neither form is given, the use case has no constructor parameters. A given
            // repositoryProperty is validated, but the default name is not.
            val repositoryType = GeneratorSupport.optionalString(table, "repositoryType")
            if (repositoryType == null) emptyList() else listOf(
                DomainConstructorParameterSpec(
                    name = GeneratorSupport.optionalString(table, "repositoryProperty")
                        ?.let(GeneratorSupport::validatePropertyName) ?: "repository",
                    type = GeneratorSupport.validateType(repositoryType),
                ),
            )
        }
        // The shorthand form yields at most one parameter, so this check can only fail for the
        // explicit list.
        GeneratorSupport.assertUnique(parsed.map { it.name }, "$label constructor parameter")
        return parsed
    }

    private fun parseConstructorParameter(
        table: TomlTable,
        label: String,
    ): DomainConstructorParameterSpec = DomainConstructorParameterSpec(
        name = GeneratorSupport.validatePropertyName(
            GeneratorSupport.string(table, "name", label),
            "constructor parameter name",
        ),
        type = GeneratorSupport.validateType(GeneratorSupport.string(table, "type", label)),
    )

    /**
     * "invokeExpression" is preferred over "expression". If neither key is present, the use case
     * has no invoke spec and null is returned without reading the other invoke keys.
     */
    private fun parseInvoke(table: TomlTable, label: String): InvokeSpec? {
        val expression = GeneratorSupport.optionalCode(table, "invokeExpression")
            ?: GeneratorSupport.optionalCode(table, "expression")
            ?: return null
        // The suspend flag, parameters and return type are read from the use-case table itself,
        // alongside its name, and not from a nested table.
        return InvokeSpec(
            isSuspend = GeneratorSupport.boolean(table, "suspend", false),
            parameters = parseFunctionParameters(table, label),
            returnType = GeneratorSupport.optionalString(table, "returnType")?.let(GeneratorSupport::validateType),
            expression = expression,
            description = GeneratorSupport.optionalDescription(table, "invokeDescription", label),
        )
    }

    /**
     * Used both for repository function items and for a use case's own table, so in both places
     * the key is "parameters". Each item needs a "name" and a "type".
     */
    private fun parseFunctionParameters(
        table: TomlTable,
        label: String,
    ): List<DomainFunctionParameterSpec> {
        val parameters = GeneratorSupport.tableArray(table, "parameters").mapIndexed { index, item ->
            DomainFunctionParameterSpec(
                name = GeneratorSupport.validatePropertyName(
                    GeneratorSupport.string(item, "name", "$label.parameters[$index]"),
                    "parameter name",
                ),
                type = GeneratorSupport.validateType(
                    GeneratorSupport.string(item, "type", "$label.parameters[$index]"),
                ),
            )
        }
        GeneratorSupport.assertUnique(parameters.map { it.name }, "$label parameter")
        return parameters
    }

    /**
     * Differs from parseInterfaceProperties in also reading an optional default value for each
     * data class property.
     */
    private fun parseProperties(table: TomlTable, label: String): List<DomainPropertySpec> {
        val properties = GeneratorSupport.tableArray(table, "properties").mapIndexed { index, item ->
            val name = GeneratorSupport.validatePropertyName(
                GeneratorSupport.string(item, "name", "$label.properties[$index]"),
            )
            val type = GeneratorSupport.validateType(
                GeneratorSupport.string(item, "type", "$label.properties[$index]"),
            )
            // A default is checked against the type validated just above. The error label uses the
            // property name, not its index, for example "domain.model.User.id".
            val defaultValue = GeneratorSupport.optionalString(item, "defaultValue")
            if (defaultValue != null) GeneratorSupport.validateDefaultValue(type, defaultValue, "$label.$name")
            DomainPropertySpec(
                name = name,
                type = type,
                defaultValue = defaultValue,
                description = GeneratorSupport.optionalDescription(item, "description", "$label.properties[$index]"),
            )
        }
        // The uniqueness check is the same as for interface properties. Two properties named "id"
        // in one model fail here even if their types differ.
        GeneratorSupport.assertUnique(properties.map { it.name }, "$label property")
        return properties
    }
}
