/*
 * Shaped like a function spec without a name, adding an expression string; description defaults to
 * null.
 */
package com.solmera.cleanandroidskeleton.domain

internal data class InvokeSpec(
    val isSuspend: Boolean,
    val parameters: List<DomainFunctionParameterSpec>,
    val returnType: String?,
    val expression: String,
    val description: String? = null
)
