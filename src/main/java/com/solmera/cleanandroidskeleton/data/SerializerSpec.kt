/*
 * Immutable value naming a serializer with its entity and file name.
 */
package com.solmera.cleanandroidskeleton.data

data class SerializerSpec(
    val name: String,
    val entity: String,
    val fileName: String,
    val description: String? = null
)
