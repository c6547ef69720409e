package com.solmera.cleanandroidskeleton.contracttest

/**
 * Android variant source sets that may host generated contract tests.
 */
enum class ContractTestSourceSet(val directoryName: String) {
    TEST(directoryName = "test"),
    /**
     * Keeps Android's camelCase androidTest, unlike the lowercased constant name.
     */
    ANDROID_TEST(directoryName = "androidTest"),
}
