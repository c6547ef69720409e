/*
 * Describes a property by name and type, with nullable default value and description.
 */
package com.solmera.cleanandroidskeleton.domain

data class DomainPropertySpec(
    val name: String,
    val type: String,
    val defaultValue: String?,
    val description: String? = null
)
