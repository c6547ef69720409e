/*
 * Turns the data table of a parsed TOML document into a DataCodeSpec covering capabilities,
 * entities, DAOs, databases, serializers and repositories. parse hands each sub-table to a private
 * parser (repositories go to DataRepositoryParser), builds the spec, then passes it to
 * DataCodeValidator with the root path, feature coordinates and base package. Each parser for
 * named tables follows the same order: list the table names, reject duplicates, check each name
 * against a suffix pattern, then read fields under a dotted path that appears in error messages.
 * Errors raised directly here are GradleExceptions, apart from the error() guards.
 */
package com.solmera.cleanandroidskeleton.data

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import java.nio.file.Path
import org.gradle.api.GradleException
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable

internal object DataCodeParser {

    fun parse(
        parsed: TomlParseResult,
        root: Path,
        feature: FeatureCoordinates,
        basePackage: String
    ): DataCodeSpec {
        // dataRoot is null when the document has no data table. Every sub-table lookup then yields
        // null, and parseCapabilities turns that into a DataCapabilities with both flags null.
        val dataRoot = parsed.getTable("data")
        // Validation runs inside also, so parse returns the spec only after validate returns.
        // Anything validate throws propagates to the caller of parse.
        return DataCodeSpec(
            capabilities = parseCapabilities(dataRoot?.getTable("capabilities")),
            entities = parseEntities(dataRoot?.getTable("entity")),
            daos = parseDaos(dataRoot?.getTable("dao")),
            databases = parseDatabases(dataRoot?.getTable("database")),
            serializers = parseSerializers(dataRoot?.getTable("serializer")),
            repositories = DataRepositoryParser.parse(dataRoot?.getTable("repository"))
        ).also { spec ->
            DataCodeValidator.validate(spec, root, feature, basePackage)
        }
    }

    /**
     * When the capabilities table is absent, room and datastore are both null rather than false.
     */
    private fun parseCapabilities(table: TomlTable?): DataCapabilities {
        return DataCapabilities(
            room = table?.let { GeneratorSupport.optionalBoolean(it, "room") },
            datastore = table?.let { GeneratorSupport.optionalBoolean(it, "datastore") }
        )
    }

    private fun parseEntities(root: TomlTable?): List<EntitySpec> {
        // The dotted label is passed along for error messages. Names are validated before their
        // tables are read.
        val names = GeneratorSupport.tableNames(root, "data.entity")
        GeneratorSupport.assertUnique(names, "data entity")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Entity"), "data entity name", "[A-Z][A-Za-z0-9]*Entity")
            // The lambda only runs for names listed from root, so root and this sub-table are
            // expected to be present. If either is missing, error() throws IllegalStateException.
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val path = "data.entity.$name"
            val imports = GeneratorSupport.validateImports(
                GeneratorSupport.stringArray(table, "imports", path)
            )
            val description = GeneratorSupport.optionalDescription(table, "description", path)
            val properties = parseEntityProperties(table, path)
            // An entity with an empty or missing properties array is rejected, whatever its kind.
            if (properties.isEmpty()) {
                throw GradleException("Data entity $name must declare at least one property.")
            }
            // The kind string selects the concrete spec. For example, "room_entity" produces a
            // RoomEntitySpec and "datastore_entity" a DataStoreEntitySpec, and any other value
            // fails with the offending kind in the message.
            when (val kind = GeneratorSupport.string(table, "kind", path)) {
                "room_entity" -> parseRoomEntity(name, table, imports, properties, description)
                "datastore_entity" -> parseDataStoreEntity(name, properties, imports, description)
                else -> throw GradleException("Unsupported data entity kind '$kind' for $name.")
            }
        }
    }

    private fun parseRoomEntity(
        name: String,
        table: TomlTable,
        imports: List<String>,
        properties: List<EntityPropertySpec>,
        description: String?
    ): RoomEntitySpec {
        val path = "data.entity.$name"
        val tableName = GeneratorSupport.string(table, "tableName", path)
        val primaryKey = GeneratorSupport.string(table, "primaryKey", path)
        // true is passed as the fallback, in the same position where DAO parsing passes false for
        // suspend.
        val primaryKeyAutoGenerate = GeneratorSupport.boolean(table, "primaryKeyAutoGenerate", true)
        // The primary key must name exactly one declared property. With properties id and title,
        // primaryKey "id" gives a count of 1 and passes, while "uid" gives 0 and throws.
        if (properties.count { it.name == primaryKey } != 1) {
            throw GradleException("Room entity $name primaryKey '$primaryKey' must match exactly one property.")
        }
        return RoomEntitySpec(
            name = name,
            tableName = tableName,
            primaryKey = primaryKey,
            primaryKeyAutoGenerate = primaryKeyAutoGenerate,
            imports = imports,
            properties = properties,
            description = description
        )
    }

    private fun parseDataStoreEntity(
        name: String,
        properties: List<EntityPropertySpec>,
        imports: List<String>,
        description: String?
    ): DataStoreEntitySpec {
        // For DataStore entities defaultValue becomes mandatory. Each default is checked against
        // its type again here, using the shorter label entityName.propertyName.
        properties.forEach { property ->
            val defaultValue = property.defaultValue
                ?: throw GradleException("DataStore entity $name property ${property.name} must declare defaultValue.")
            GeneratorSupport.validateDefaultValue(property.type, defaultValue, "$name.${property.name}")
        }
        return DataStoreEntitySpec(
            name = name,
            imports = imports,
            properties = properties,
            description = description
        )
    }

    private fun parseEntityProperties(table: TomlTable, path: String): List<EntityPropertySpec> {
        // The index builds per-property error paths such as data.entity.UserEntity.properties[0].
        // Property names are checked for duplicates only after every property has been parsed.
        return GeneratorSupport.tableArray(table, "properties").mapIndexed { index, propertyTable ->
            val propertyPath = "$path.properties[$index]"
            val name = GeneratorSupport.validatePropertyName(GeneratorSupport.string(propertyTable, "name", propertyPath))
            val type = GeneratorSupport.validateType(GeneratorSupport.string(propertyTable, "type", propertyPath))
            // For Room entities defaultValue stays optional. When it is present, it is checked
            // against the already validated type.
            val defaultValue = GeneratorSupport.optionalString(propertyTable, "defaultValue")
            if (defaultValue != null) {
                GeneratorSupport.validateDefaultValue(type, defaultValue, "$path.$name")
            }
            EntityPropertySpec(
                name = name,
                type = type,
                defaultValue = defaultValue,
                description = GeneratorSupport.optionalDescription(propertyTable, "description", propertyPath)
            )
        }.also { properties ->
            GeneratorSupport.assertUnique(properties.map { it.name }, "$path property")
        }
    }

    private fun parseDaos(root: TomlTable?): List<DaoSpec> {
        val names = GeneratorSupport.tableNames(root, "data.dao")
        GeneratorSupport.assertUnique(names, "DAO")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Dao"), "DAO name", "[A-Z][A-Za-z0-9]*Dao")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val path = "data.dao.$name"
            DaoSpec(
                name = name,
                functions = parseDaoFunctions(table, path),
                description = GeneratorSupport.optionalDescription(table, "description", path)
            )
        }
    }

    private fun parseDaoFunctions(table: TomlTable, path: String): List<DaoFunctionSpec> {
        // Functions are parsed in array order, and duplicate function names are rejected once the
        // whole list is built.
        return GeneratorSupport.tableArray(table, "functions").mapIndexed { index, functionTable ->
            val functionPath = "$path.functions[$index]"
            val kind = GeneratorSupport.string(functionTable, "kind", functionPath)
            // Only these five kinds are accepted. The check runs before sql, name or onConflict
            // are read, so an unknown kind is reported first.
            if (kind !in setOf("query", "insert", "update", "delete", "upsert")) {
                throw GradleException("Unsupported DAO function kind '$kind' for $functionPath.")
            }
            val sql = GeneratorSupport.optionalString(functionTable, "sql")
            // sql is required only for query functions. For other kinds any sql value is still
            // read and stored unchanged.
            if (kind == "query" && sql == null) {
                throw GradleException("Missing required TOML value $functionPath.sql for query DAO function.")
            }
            val name = GeneratorSupport.validatePropertyName(
                GeneratorSupport.string(functionTable, "name", functionPath),
                "DAO function name"
            )
            val onConflict = GeneratorSupport.optionalString(functionTable, "onConflict")
            // onConflict is accepted only on insert functions. For example, an upsert with
            // onConflict throws even if the value itself is valid.
            if (onConflict != null) {
                if (kind != "insert") {
                    throw GradleException("$functionPath.onConflict is only supported for insert DAO functions.")
                }
                GeneratorSupport.validateEnumValue(onConflict)
            }
            // suspend falls back to false. returnType stays null when absent and is run through
            // validateType only when given.
            DaoFunctionSpec(
                name = name,
                kind = kind,
                sql = sql,
                onConflict = onConflict,
                isSuspend = GeneratorSupport.boolean(functionTable, "suspend", false),
                parameters = DataFunctionParameterParser.parse(functionTable, functionPath),
                returnType = GeneratorSupport.optionalString(functionTable, "returnType")?.let(GeneratorSupport::validateType),
                description = GeneratorSupport.optionalDescription(functionTable, "description", functionPath)
            )
        }.also { functions ->
            GeneratorSupport.assertUnique(functions.map { it.name }, "$path function")
        }
    }

    private fun parseDatabases(root: TomlTable?): List<DatabaseSpec> {
        val names = GeneratorSupport.tableNames(root, "data.database")
        GeneratorSupport.assertUnique(names, "database")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Database"), "database name", "[A-Z][A-Za-z0-9]*Database")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val path = "data.database.$name"
            // Both arrays are read with required = true. They must also be non-empty, which the
            // checks below enforce.
            val entities = GeneratorSupport.stringArray(table, "entities", path, required = true)
            val daos = GeneratorSupport.stringArray(table, "daos", path, required = true)
            if (entities.isEmpty()) {
                throw GradleException("Database $name must declare at least one entity.")
            }
            if (daos.isEmpty()) {
                throw GradleException("Database $name must declare at least one DAO.")
            }
            // Only the shape of each reference is checked here, so an entity reference must end in
            // Entity and a DAO reference in Dao. The hint passed in the message is just the
            // suffix.
            entities.forEach { reference ->
                GeneratorSupport.validateName(reference, Regex("[A-Z][A-Za-z0-9]*Entity"), "database entity reference", "Entity")
            }
            daos.forEach { reference ->
                GeneratorSupport.validateName(reference, Regex("[A-Z][A-Za-z0-9]*Dao"), "database DAO reference", "Dao")
            }
            DatabaseSpec(
                name = name,
                entities = entities,
                daos = daos,
                version = GeneratorSupport.positiveInt(table, "version", path),
                databaseName = GeneratorSupport.string(table, "databaseName", path),
                description = GeneratorSupport.optionalDescription(table, "description", path)
            )
        }
    }

    /**
     * Serializers follow the same name listing and duplicate check as the other named tables, with
     * names ending in Serializer.
     */
    private fun parseSerializers(root: TomlTable?): List<SerializerSpec> {
        val names = GeneratorSupport.tableNames(root, "data.serializer")
        GeneratorSupport.assertUnique(names, "serializer")
        return names.map { name ->
            GeneratorSupport.validateName(name, Regex("[A-Z][A-Za-z0-9]*Serializer"), "serializer name", "[A-Z][A-Za-z0-9]*Serializer")
            val table = root!!.getTable(name) ?: error("validated table disappeared")
            val path = "data.serializer.$name"
            // The value returned by validateName is what gets stored as entity, so the reference
            // is checked before the spec is built.
            SerializerSpec(
                name = name,
                entity = GeneratorSupport.validateName(
                    GeneratorSupport.string(table, "entity", path),
                    Regex("[A-Z][A-Za-z0-9]*Entity"),
                    "serializer entity reference",
                    "Entity"
                ),
                fileName = GeneratorSupport.string(table, "fileName", path),
                description = GeneratorSupport.optionalDescription(table, "description", path)
            )
        }
    }
}
