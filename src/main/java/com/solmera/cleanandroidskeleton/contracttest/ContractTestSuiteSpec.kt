/*
 * Holds one parsed contract test suite: its layer and source set, code fragments to emit, and its
 * ordered test cases.
 */
package com.solmera.cleanandroidskeleton.contracttest

internal data class ContractTestSuiteSpec(
    val name: String,
    val layer: ContractTestLayer,
    val sourceSet: ContractTestSourceSet,
    val packageSuffix: String,
    val imports: List<String>,
    val annotations: List<String>,
    val isAbstract: Boolean,
    val superType: String?,
    val properties: List<String>,
    val beforeEach: String?,
    val afterEach: String?,
    val cases: List<ContractTestCaseSpec>,
)
