/*
 * Groups a repository's name, import strings, property specs and function specs, with optional
 * description.
 */
package com.solmera.cleanandroidskeleton.domain

internal data class RepositorySpec(
    val name: String,
    val imports: List<String>,
    val properties: List<InterfacePropertySpec>,
    val functions: List<DomainFunctionSpec>,
    val description: String? = null
)
