/*
 * Describes an interface property by name and type; unlike DomainPropertySpec it carries no
 * default value.
 */
package com.solmera.cleanandroidskeleton.domain

data class InterfacePropertySpec(
    val name: String,
    val type: String,
    val description: String? = null
)
