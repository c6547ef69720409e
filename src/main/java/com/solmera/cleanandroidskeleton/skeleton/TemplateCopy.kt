/*
 * Pairs a template source string with its destination string.
 */
package com.solmera.cleanandroidskeleton.skeleton

internal data class TemplateCopy(
    val source: String,
    val destination: String
)
