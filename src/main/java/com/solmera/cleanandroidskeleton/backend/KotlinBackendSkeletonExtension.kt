/*
 * Configuration with the same names and types as the inputs of GenerateKotlinBackendSkeletonTask.
 */
package com.solmera.cleanandroidskeleton.backend

import org.gradle.api.provider.Property

interface KotlinBackendSkeletonExtension {
    val basePackage: Property<String>
    val serviceName: Property<String>
    val framework: Property<BackendFramework>
    val overwriteExisting: Property<Boolean>
    val dryRun: Property<Boolean>
}
