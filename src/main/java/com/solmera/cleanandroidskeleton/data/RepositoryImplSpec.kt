/*
 * Immutable value describing one repository implementation class, the interface it implements, and
 * its members.
 */
package com.solmera.cleanandroidskeleton.data

/**
 * Only description has a default, so callers must supply every other field.
 */
data class RepositoryImplSpec(
    val name: String,
    val implements: String,
    val implementsImport: String,
    val imports: List<String>,
    val constructorParameters: List<ConstructorParameterSpec>,
    val properties: List<ImplementedPropertySpec>,
    val functions: List<ImplementedFunctionSpec>,
    val extensionFunctions: List<ExtensionFunctionSpec>,
    val helpers: List<String>,
    val description: String? = null,
)
