package com.solmera.cleanandroidskeleton.contracttest

/**
 * One executable contract scenario.
 */
data class ContractTestCaseSpec(
    val name: String,
    val runTest: Boolean,
    val given: String?,
    val whenever: String?,
    val then: String,
)
