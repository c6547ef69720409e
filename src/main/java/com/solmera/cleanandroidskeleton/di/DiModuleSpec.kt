package com.solmera.cleanandroidskeleton.di

/**
 * Holds all dependency injection and navigation metadata for a feature module.
 */
data class DiModuleSpec(
    val name: String,
    val imports: List<String>,
    val runtimeModuleName: String,
    val runtimeStatements: List<String>,
    val navigationModuleName: String,
    val navigation: NavigationSpec?,
    val description: String? = null,
    val runtimeModuleDescription: String? = null,
    val navigationModuleDescription: String? = null,
)
