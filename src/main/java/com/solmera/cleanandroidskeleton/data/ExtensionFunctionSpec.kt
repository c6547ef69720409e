package com.solmera.cleanandroidskeleton.data

/** A Kotlin extension function declaration. */
data class ExtensionFunctionSpec(
    val receiverType: String,
    val name: String,
    val parameters: List<FunctionParameterSpec>,
    val returnType: String,
    val expression: String,
)
