/*
 * Carries a use case's name, imports, constructor parameters, optional invoke and optional
 * description.
 */
package com.solmera.cleanandroidskeleton.domain

internal data class UseCaseSpec(
    val name: String,
    val imports: List<String>,
    val constructorParameters: List<DomainConstructorParameterSpec>,
    val invoke: InvokeSpec?,
    val description: String? = null,
)
