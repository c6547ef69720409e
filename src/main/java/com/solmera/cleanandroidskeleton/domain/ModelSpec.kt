/*
 * Common contract for model specs: each implementation exposes a name and a nullable description.
 */
package com.solmera.cleanandroidskeleton.domain

sealed interface ModelSpec {
    val name: String
    val description: String?
}
