/*
 * Describes one DAO function by name, kind, optional SQL and conflict text, suspend flag,
 * parameters and optional return type.
 */
package com.solmera.cleanandroidskeleton.data

data class DaoFunctionSpec(
    val name: String,
    val kind: String,
    val sql: String?,
    val onConflict: String?,
    val isSuspend: Boolean,
    val parameters: List<FunctionParameterSpec>,
    val returnType: String?,
    val description: String? = null,
)
