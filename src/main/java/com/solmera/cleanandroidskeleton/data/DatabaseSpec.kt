/*
 * Holds a database's name, entities and daos lists, version, databaseName and optional
 * description.
 */
package com.solmera.cleanandroidskeleton.data

data class DatabaseSpec(
    val name: String,
    val entities: List<String>,
    val daos: List<String>,
    val version: Int,
    val databaseName: String,
    val description: String? = null,
)
