/*
 * Holds one use-case constructor dependency, rendered as a private property.
 */
package com.solmera.cleanandroidskeleton.domain

internal data class DomainConstructorParameterSpec(
    val name: String,
    val type: String,
)
