package com.solmera.cleanandroidskeleton.contracttest

/** Architecture layer and the directory name its contract tests live in. */
enum class ContractTestLayer(val directoryName: String) {
    /**
     * Each directory name is the constant name in lowercase.
     */
    DATA(directoryName = "data"),
    DOMAIN(directoryName = "domain"),
    PRESENTATION(directoryName = "presentation"),
    DI(directoryName = "di"),
}
