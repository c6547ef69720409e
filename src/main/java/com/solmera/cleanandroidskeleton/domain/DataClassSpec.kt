/*
 * Describes one data-class model spec: name, import list, properties, optional description.
 */
package com.solmera.cleanandroidskeleton.domain

data class DataClassSpec(
    override val name: String,
    val imports: List<String>,
    val properties: List<DomainPropertySpec>,
    override val description: String? = null,
): ModelSpec
