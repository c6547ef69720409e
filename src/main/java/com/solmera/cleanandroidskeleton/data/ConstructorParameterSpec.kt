/*
 * Holds one constructor parameter's name and type text, plus two import strings that may each be
 * null.
 */
package com.solmera.cleanandroidskeleton.data

data class ConstructorParameterSpec(
    val name: String,
    val type: String,
    val import: String?,
    val typeImport: String?,
)
