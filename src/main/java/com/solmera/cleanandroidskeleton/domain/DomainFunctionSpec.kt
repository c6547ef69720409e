/*
 * Describes one function by name, suspend flag, parameter specs, nullable return type and optional
 * description.
 */
package com.solmera.cleanandroidskeleton.domain

internal data class DomainFunctionSpec(
    val name: String,
    val isSuspend: Boolean,
    val parameters: List<DomainFunctionParameterSpec>,
    val returnType: String?,
    val description: String? = null
)
