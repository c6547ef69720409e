/*
 * Carries an entity's name, imports, properties and optional description as an EntitySpec.
 */
package com.solmera.cleanandroidskeleton.data

data class DataStoreEntitySpec(
    override val name: String,
    override val imports: List<String>,
    override val properties: List<EntityPropertySpec>,
    override val description: String? = null,
) : EntitySpec
