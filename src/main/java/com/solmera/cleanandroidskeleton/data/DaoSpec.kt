/*
 * Pairs a DAO name with its function specs; the description defaults to null.
 */
package com.solmera.cleanandroidskeleton.data

data class DaoSpec(
    val name: String,
    val functions: List<DaoFunctionSpec>,
    val description: String? = null,
)
