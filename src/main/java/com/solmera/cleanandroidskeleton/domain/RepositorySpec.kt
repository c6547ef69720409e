package com.solmera.cleanandroidskeleton.domain

/**
 * Data class equality compares each list element by element, so order matters.
 */
data class RepositorySpec(
    val name: String,
    val imports: List<String>,
    val properties: List<InterfacePropertySpec>,
    val functions: List<DomainFunctionSpec>,
    val description: String? = null
)
