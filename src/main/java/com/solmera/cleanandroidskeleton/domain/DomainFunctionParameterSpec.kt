/*
 * Holds one function parameter name and type, rendered as "name: type".
 */
package com.solmera.cleanandroidskeleton.domain

internal data class DomainFunctionParameterSpec(
    val name: String,
    val type: String,
)
