package com.solmera.cleanandroidskeleton.data

/** A method of a generated class together with its body expression. */
data class ImplementedFunctionSpec(
    val name: String,
    val isSuspend: Boolean,
    val parameters: List<FunctionParameterSpec>,
    val returnType: String?,
    val expression: String,
)
