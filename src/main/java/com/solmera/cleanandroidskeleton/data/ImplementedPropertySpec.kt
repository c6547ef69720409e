package com.solmera.cleanandroidskeleton.data

/** A property of a generated class together with its initializer expression. */
data class ImplementedPropertySpec(
    val name: String,
    val type: String,
    val expression: String,
)
