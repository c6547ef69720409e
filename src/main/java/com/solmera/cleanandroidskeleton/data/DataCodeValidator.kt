/*
 * Checks a DataCodeSpec and throws a GradleException on the first problem it finds. validate runs
 * two passes in order. The first rejects a spec whose Room or DataStore parts contradict a
 * capability explicitly set to false. The second confirms that every entity or DAO name a database
 * or serializer refers to is declared in the same spec or already exists as a .kt file under the
 * feature's data source root. The object keeps no state between calls.
 */
package com.solmera.cleanandroidskeleton.data

import com.solmera.cleanandroidskeleton.GeneratorSupport
import com.solmera.cleanandroidskeleton.support.FeatureCoordinates
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.GradleException

internal object DataCodeValidator {
    fun validate(
        spec: DataCodeSpec,
        root: Path,
        feature: FeatureCoordinates,
        basePackage: String,
    ) {
        validateCapabilities(spec)
        validateReferences(spec, root, feature, basePackage)
    }

    private fun validateCapabilities(spec: DataCodeSpec) {
        // Any Room entity, DAO or database counts as Room use. Repositories count toward neither
        // capability, so they never trip these checks.
        val usesRoom = spec.entities.any { it is RoomEntitySpec } ||
            spec.daos.isNotEmpty() ||
            spec.databases.isNotEmpty()
        val usesDataStore = spec.entities.any { it is DataStoreEntitySpec } ||
            spec.serializers.isNotEmpty()

        // Only an explicit false disables a capability; an unset one does not.
        if (spec.capabilities.room == false && usesRoom) {
            throw GradleException("data.capabilities.room=false contradicts requested Room files.")
        }
        if (spec.capabilities.datastore == false && usesDataStore) {
            throw GradleException("data.capabilities.datastore=false contradicts requested DataStore files.")
        }
    }

    private fun validateReferences(
        spec: DataCodeSpec,
        root: Path,
        feature: FeatureCoordinates,
        basePackage: String,
    ) {
        // Entities are looked up in dataPackage.entity and DAOs in dataPackage.dao, both resolved
        // under the feature's data/src/main/java directory.
        val dataPackage = "$basePackage.${feature.packagePath}.data"
        val sourceRoot = root.resolve(feature.filesystemPath).resolve("data/src/main/java")
        // These are sets of names, so duplicate declarations collapse and lookups only test
        // membership.
        val roomEntities = spec.entities.filterIsInstance<RoomEntitySpec>().map { it.name }.toSet()
        val dataStoreEntities = spec.entities.filterIsInstance<DataStoreEntitySpec>().map { it.name }.toSet()
        val daos = spec.daos.map { it.name }.toSet()

        // A name declared in the spec skips the disk lookup. Otherwise an existing source file is
        // accepted, so a database may point at hand-written or earlier-generated entities and
        // DAOs.
        spec.databases.forEach { database ->
            database.entities.forEach { entity ->
                if (entity !in roomEntities && !classExists(sourceRoot, "$dataPackage.entity", entity)) {
                    throw GradleException(
                        "Database ${database.name} references unknown Room entity '$entity'.",
                    )
                }
            }
            database.daos.forEach { dao ->
                if (dao !in daos && !classExists(sourceRoot, "$dataPackage.dao", dao)) {
                    throw GradleException("Database ${database.name} references unknown DAO '$dao'.")
                }
            }
        }
        // Only DataStore entities from the spec satisfy a serializer, so a Room entity with the
        // same name does not. Any matching file in the entity package does.
        spec.serializers.forEach { serializer ->
            if (serializer.entity !in dataStoreEntities &&
                !classExists(sourceRoot, "$dataPackage.entity", serializer.entity)
            ) {
                throw GradleException(
                    "Serializer ${serializer.name} references unknown DataStore entity '${serializer.entity}'.",
                )
            }
        }
    }

    /**
     * Existence is judged only by a file named className.kt in the package directory. The file's
     * contents and the class it declares are not inspected.
     */
    private fun classExists(sourceRoot: Path, packageName: String, className: String): Boolean =
        Files.isRegularFile(
            GeneratorSupport.packageDirectory(sourceRoot, packageName).resolve("$className.kt"),
        )
}
