/*
 * Turns a DataCodeSpec into Kotlin source files for a data layer: Room entities, DataStore
 * entities, Room DAOs, Room databases, DataStore serializers and repositories. buildFiles derives
 * fixed subpackages from dataPackage and sends each spec item to a private generator that returns
 * the file text. It then pairs that text with a path under sourceRoot. Each generator builds its
 * own import list and body and passes both to renderKotlinFile, with KDoc taken from the spec's
 * description or a fallback sentence. Generated files refer to each other by simple name under
 * "$dataPackage.entity" and "$dataPackage.dao", so names given in DAO, database and serializer
 * specs must match the entity and DAO names the spec declares.
 */
package com.solmera.cleanandroidskeleton.data

import com.solmera.cleanandroidskeleton.GeneratorSupport.description
import com.solmera.cleanandroidskeleton.GeneratorSupport.humanize
import com.solmera.cleanandroidskeleton.GeneratorSupport.packageDirectory
import com.solmera.cleanandroidskeleton.GeneratorSupport.renderKDoc
import com.solmera.cleanandroidskeleton.GeneratorSupport.renderKotlinFile
import com.solmera.cleanandroidskeleton.support.GeneratedFile
import java.nio.file.Path
import java.util.Locale

internal object DataCodeRenderer {
  /**
   * Returns files grouped in a fixed order: all entities, then DAOs, databases, serializers and
   * repositories, each group in spec order. Each path is the package directory plus the item's
   * name and ".kt", so for example a DAO named UserDao lands at the dao package directory resolved
   * with "UserDao.kt".
   */
  fun buildFiles(
    sourceRoot: Path,
    dataPackage: String,
    spec: DataCodeSpec,
    basePackage: String = "com.solmera",
  ): List<GeneratedFile> {
    val files = mutableListOf<GeneratedFile>()
    // These suffixes are repeated as literal strings in the import lists built by generateDao,
    // generateDatabase and generateSerializer, so renaming one here means changing those too.
    val entityPackage = "$dataPackage.entity"
    val daoPackage = "$dataPackage.dao"
    val databasePackage = "$dataPackage.database"
    val serializerPackage = "$dataPackage.serializer"
    val repositoryPackage = "$dataPackage.repository"

    // The when is used as a value and has no else branch, so a new entity kind will not compile
    // here until it gets its own generator.
    spec.entities.forEach { entity ->
      val content =
        when (entity) {
          is RoomEntitySpec -> generateRoomEntity(entityPackage, entity)
          is DataStoreEntitySpec -> generateDataStoreEntity(entityPackage, entity)
        }
      files +=
        GeneratedFile(
          path = packageDirectory(sourceRoot, entityPackage).resolve("${entity.name}.kt"),
          content = content,
        )
    }
    // Holds the names of both Room and DataStore entities; each DAO function's signature is
    // checked against this set to decide which entity imports it needs.
    val entityNames = spec.entities.map(EntitySpec::name).toSet()
    spec.daos.forEach { dao ->
      files +=
        GeneratedFile(
          path = packageDirectory(sourceRoot, daoPackage).resolve("${dao.name}.kt"),
          content = generateDao(daoPackage, dataPackage, entityNames, dao),
        )
    }
    spec.databases.forEach { database ->
      files +=
        GeneratedFile(
          path = packageDirectory(sourceRoot, databasePackage).resolve("${database.name}.kt"),
          content = generateDatabase(databasePackage, dataPackage, database),
        )
    }
    spec.serializers.forEach { serializer ->
      files +=
        GeneratedFile(
          path = packageDirectory(sourceRoot, serializerPackage).resolve("${serializer.name}.kt"),
          content = generateSerializer(serializerPackage, dataPackage, serializer),
        )
    }
    spec.repositories.forEach { repository ->
      files +=
        GeneratedFile(
          path = packageDirectory(sourceRoot, repositoryPackage).resolve("${repository.name}.kt"),
          content = DataRepositoryRenderer.generate(repositoryPackage, repository, basePackage),
        )
    }
    return files
  }

  /**
   * Always imports Entity and PrimaryKey and then adds the spec's extra imports. Properties become
   * constructor parameters with a trailing comma each, which Kotlin accepts before the closing
   * parenthesis.
   */
  private fun generateRoomEntity(packageName: String, spec: RoomEntitySpec): String {
    val imports = buildList {
      add("androidx.room.Entity")
      add("androidx.room.PrimaryKey")
      addAll(spec.imports)
    }
    return renderKotlinFile(
      packageName,
      imports,
      buildString {
        appendLine(
            renderKDoc(
              description(
                spec.description,
                "Room representation of ${humanize(spec.name.removeSuffix("Entity"))} data.",
              )
            )
          )
          .appendLine("@Entity(tableName = \"${spec.tableName}\")")
          .appendLine("data class ${spec.name}(")
        spec.properties.forEach { property ->
          appendLine(
              renderKDoc(
                description(property.description, "Stored `${property.name}` value."),
                indent = "    ",
              )
            )
            .apply {
              // Only a property whose name equals spec.primaryKey gets the annotation; if no
              // property matches, the class is written without any @PrimaryKey.
              if (property.name == spec.primaryKey) {
                appendLine("    @PrimaryKey(autoGenerate = ${spec.primaryKeyAutoGenerate})")
              }
            }
            .append("    val ${property.name}: ${property.type}")
            .apply { if (property.defaultValue != null) append(" = ${property.defaultValue}") }
            .appendLine(",")
        }
        append(")")
      },
    )
  }

  /**
   * Unlike the Room variant, every property here is written with "= defaultValue" whatever that
   * value is. The generated serializer builds its defaultValue by calling the entity's no-argument
   * constructor, which only exists when every parameter has a default.
   */
  private fun generateDataStoreEntity(packageName: String, spec: DataStoreEntitySpec): String {
    val imports = buildList {
      addAll(spec.imports)
      add("kotlinx.serialization.Serializable")
    }
    return renderKotlinFile(
      packageName,
      imports,
      buildString {
        appendLine(
            renderKDoc(
              description(
                spec.description,
                "Serializable DataStore representation of ${humanize(spec.name.removeSuffix("Entity"))} data.",
              )
            )
          )
          .appendLine("@Serializable")
          .appendLine("data class ${spec.name}(")
        spec.properties.forEach { property ->
          appendLine(
            renderKDoc(
              description(property.description, "Stored `${property.name}` value."),
              indent = "    ",
            )
          )
          appendLine(
            "    val ${property.name}: ${property.type} = ${property.defaultValue},"
          )
        }
        append(")")
      },
    )
  }

  private fun generateDao(
    packageName: String,
    dataPackage: String,
    entityNames: Set<String>,
    spec: DaoSpec,
  ): String {
    // The function kind picks the annotation import, and OnConflictStrategy is imported only when
    // an insert sets onConflict. Kinds outside the five handled strings add nothing here but make
    // annotation throw later.
    val imports = buildList {
      add("androidx.room.Dao")
      spec.functions.forEach { function ->
        when (function.kind) {
          "insert" -> {
            add("androidx.room.Insert")
            if (function.onConflict != null) add("androidx.room.OnConflictStrategy")
          }

          "upsert" -> add("androidx.room.Upsert")
          "update" -> add("androidx.room.Update")
          "delete" -> add("androidx.room.Delete")
          "query" -> add("androidx.room.Query")
        }
        // A plain substring test, so any return type text containing "Flow<", nested or not,
        // brings in the Flow import.
        if (function.returnType?.contains("Flow<") == true) add("kotlinx.coroutines.flow.Flow")
        referencedEntityTypes(function, entityNames).forEach { entityName ->
          add("$dataPackage.entity.$entityName")
        }
      }
    }
    return renderKotlinFile(
      packageName,
      imports,
      buildString {
        // With no functions the interface is rendered without braces, as a bare "interface Name"
        // declaration.
        if (spec.functions.isEmpty()) {
          append(
            """
            ${renderKDoc(description(spec.description, "Room access contract for ${humanize(spec.name.removeSuffix("Dao"))} data."))}
            @Dao
            interface ${spec.name}
            """
              .trimIndent()
          )
        } else {
          appendLine(
              renderKDoc(
                description(
                  spec.description,
                  "Room access contract for ${humanize(spec.name.removeSuffix("Dao"))} data.",
                )
              )
            )
            .appendLine("@Dao")
            .appendLine("interface ${spec.name} {")
            .apply {
              // Separates functions with one blank line, none before the first, and emits KDoc,
              // annotation, then the signature for each.
              spec.functions.forEachIndexed { index, function ->
                if (index > 0) appendLine()
                appendLine(
                  renderKDoc(
                    description(
                      function.description,
                      "Performs the ${humanize(function.name)} database operation.",
                    ),
                    indent = "    ",
                  )
                )
                appendLine(annotation(function))
                append("    ")
                if (function.isSuspend) append("suspend ")
                append("fun ${function.name}(")
                // joinToString's default separator gives "a: Int, b: String"; an empty parameter
                // list yields "()".
                append(function.parameters.joinToString { "${it.name}: ${it.type}" })
                append(")")
                if (function.returnType != null) append(": ${function.returnType}")
                appendLine()
              }
            }
            .append("}")
        }
      },
    )
  }

  private fun annotation(spec: DaoFunctionSpec): String =
    when (spec.kind) {
      "insert" -> "    @Insert${spec.onConflict?.let { "(onConflict = OnConflictStrategy.$it)" }.orEmpty()}"
      "upsert" -> "    @Upsert"
      "update" -> "    @Update"
      "delete" -> "    @Delete"
      "query" -> "    @Query(\"${spec.sql}\")"
      else -> error("Unsupported DAO function kind '${spec.kind}'.")
    }

  /**
   * Joins the return type and all parameter types into one string and keeps each entity name found
   * there as a whole word. For "Flow<List<UserEntity>>" with names UserEntity and User, only
   * UserEntity matches, because the letter after "User" means there is no word boundary there.
   * Regex.escape treats each name literally.
   */
  private fun referencedEntityTypes(spec: DaoFunctionSpec, entityNames: Set<String>): List<String> {
    val signature = buildString {
      append(spec.returnType.orEmpty())
      spec.parameters.forEach { parameter -> append(' ').append(parameter.type) }
    }
    return entityNames.filter { entityName ->
      Regex("\\b${Regex.escape(entityName)}\\b").containsMatchIn(signature)
    }
  }

  private fun generateDatabase(
    packageName: String,
    dataPackage: String,
    spec: DatabaseSpec,
  ): String {
    val imports = buildList {
      add("androidx.room.Database")
      add("androidx.room.RoomDatabase")
      addAll(spec.daos.map { daoName -> "$dataPackage.dao.$daoName" })
      addAll(spec.entities.map { entityName -> "$dataPackage.entity.$entityName" })
    }
    return renderKotlinFile(
      packageName,
      imports,
      buildString {
        appendLine(
            renderKDoc(
              description(
                spec.description,
                "Room database for ${humanize(spec.name.removeSuffix("Database"))} data.",
              )
            )
          )
          .appendLine(
            "@Database(" +
              "entities = [${spec.entities.joinToString { entityName -> "$entityName::class" }}], " +
              "version = ${spec.version}" +
              ")"
          )
          .appendLine("abstract class ${spec.name} : RoomDatabase() {")
          .apply {
            // A single DAO is always exposed as dao(); with several, the accessor name is the DAO
            // name with its first letter lowercased, so UserDao becomes userDao().
            spec.daos.forEach { daoName ->
              val functionName =
                if (spec.daos.size == 1) "dao"
                else daoName.replaceFirstChar { char -> char.lowercase() }
              appendLine(renderKDoc("Returns the $daoName managed by this database.", "    "))
              appendLine("    abstract fun $functionName(): $daoName")
            }
            appendLine()
            appendLine("    /** Constants used to configure this Room database. */")
            appendLine("    companion object {")
            appendLine("        /** File name used to create this Room database. */")
            appendLine("        const val DATABASE_NAME = \"${spec.databaseName}\"")
            appendLine("    }")
          }
          .append("}")
      },
    )
  }

  /**
   * The generated object reads the whole stream, returns defaultValue for empty content, and
   * rethrows SerializationException as CorruptionException. Reading uses a Json instance that
   * ignores unknown keys, while writing encodes with the default Json on Dispatchers.IO. The error
   * message is computed now, at generation time: "UserProfileEntity" becomes "Unable to read user
   * profile".
   */
  private fun generateSerializer(
    packageName: String,
    dataPackage: String,
    spec: SerializerSpec,
  ): String {
    val imports = buildList {
      add("androidx.datastore.core.Serializer")
      add("androidx.datastore.core.CorruptionException")
      add("$dataPackage.entity.${spec.entity}")
      add("kotlinx.coroutines.Dispatchers")
      add("kotlinx.coroutines.withContext")
      add("kotlinx.serialization.SerializationException")
      add("kotlinx.serialization.json.Json")
      add("java.io.InputStream")
      add("java.io.OutputStream")
    }
    return renderKotlinFile(
      packageName,
      imports,
      """
            ${renderKDoc(description(spec.description, "Serializes ${spec.entity} values for DataStore persistence."))}
            object ${spec.name} : Serializer<${spec.entity}> {
                /** File name used by this DataStore serializer. */
                const val FILE_NAME = "${spec.fileName}"
                override val defaultValue = ${spec.entity}()

                override suspend fun readFrom(input: InputStream): ${spec.entity} =
                    try {
                        val content = input.readBytes().decodeToString()
                        if (content.isEmpty()) return defaultValue
                        json.decodeFromString(
                            deserializer = ${spec.entity}.serializer(),
                            string = content,
                        )
                    } catch (exception: SerializationException) {
                        throw CorruptionException("Unable to read ${replaceCamelCaseWithSpaces(replaceSuffix(spec.entity, "Entity", ""))}", exception)
                    }

                override suspend fun writeTo(
                    t: ${spec.entity},
                    output: OutputStream,
                ) {
                    withContext(Dispatchers.IO) {
                        val jsonString = Json.encodeToString(${spec.entity}.serializer(), t)
                        output.write(jsonString.toByteArray())
                    }
                }

                private val json = Json { ignoreUnknownKeys = true }
            }
            """
        .trimIndent(),
    )
  }

  /**
   * Replaces the suffix only when it is present; for example replaceSuffix("UserEntity", "Entity",
   * "") gives "User", and "Settings" comes back unchanged.
   */
  private fun replaceSuffix(str: String, suffix: String, replacement: String): String {
    return if (str.endsWith(suffix)) {
      str.removeSuffix(suffix) + replacement
    } else {
      str
    }
  }


  /**
   * Only a lowercase letter followed by an uppercase letter gets a space, so runs of capitals stay
   * joined: "UserProfile" becomes "user profile", but "HTTPCache" becomes "httpcache".
   */
  private fun replaceCamelCaseWithSpaces(camelCaseString: String): String {
    // Regular expression to match the pattern of camelCase
    val regex = "([a-z])([A-Z])".toRegex()
    // Replace each match with the first group, a space, and the second group
    val spacedString = regex.replace(camelCaseString, "$1 $2")
    // Convert the resulting string to lowercase
    return spacedString.lowercase(Locale.ROOT)
  }
}
