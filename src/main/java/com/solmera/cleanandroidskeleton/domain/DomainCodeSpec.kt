/*
 * Groups the models, repositories and use cases that DomainCodeRenderer turns into files.
 */
package com.solmera.cleanandroidskeleton.domain

internal data class DomainCodeSpec(
    val models: List<ModelSpec>,
    val repositories: List<RepositorySpec>,
    val useCases: List<UseCaseSpec>,
)
