package com.solmera.cleanandroidskeleton.data

/** A parameter of a function or extension function. */
data class FunctionParameterSpec(
    val name: String,
    val type: String,
)
