package com.solmera.cleanandroidskeleton.data

/**
 * Model for generating a domain entity.
 */
sealed interface EntitySpec {
    val name: String
    val imports: List<String>
    val properties: List<EntityPropertySpec>
    /**
     * Nullable, so an entity may have no description.
     */
    val description: String?
}
