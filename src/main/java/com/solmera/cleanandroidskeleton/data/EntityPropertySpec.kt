package com.solmera.cleanandroidskeleton.data

/** A single property (field) of a generated entity. */
data class EntityPropertySpec(
    val name: String,
    val type: String,
    val defaultValue: String?,
    val description: String? = null,
)
