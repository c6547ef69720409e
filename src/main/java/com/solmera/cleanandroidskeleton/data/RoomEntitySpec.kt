package com.solmera.cleanandroidskeleton.data

/**
 * An entity specification for Room database models.
 *
 * Note: primaryKey is stored as a String rather than as an EntityPropertySpec.
 */
data class RoomEntitySpec(
    override val name: String,
    val tableName: String,
    val primaryKey: String,
    val primaryKeyAutoGenerate: Boolean,
    override val imports: List<String>,
    override val properties: List<EntityPropertySpec>,
    override val description: String? = null
) : EntitySpec
