/*
 * Holds the ordered list of suites that the renderer turns into files.
 */
package com.solmera.cleanandroidskeleton.contracttest

internal data class FeatureContractTestSpec(
    val suites: List<ContractTestSuiteSpec>,
)
