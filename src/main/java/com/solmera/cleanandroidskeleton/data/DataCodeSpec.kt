/*
 * Bundles the capability flags with the lists of data-layer specs that DataCodeValidator checks
 * against each other and existing sources.
 */
package com.solmera.cleanandroidskeleton.data

internal data class DataCodeSpec(
    val capabilities: DataCapabilities,
    val entities: List<EntitySpec>,
    val daos: List<DaoSpec>,
    val databases: List<DatabaseSpec>,
    val serializers: List<SerializerSpec>,
    val repositories: List<RepositoryImplSpec>,
)
