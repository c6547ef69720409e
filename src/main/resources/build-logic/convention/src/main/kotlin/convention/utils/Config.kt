package convention.utils

/** Values shared by the application build; the skeleton task fills the package-based ones. */
object Config {
    const val APPLICATION_ID = "com.solmera.goteverything"
    const val NAMESPACE = "com.solmera.goteverything"
    const val INTEGRATION_TEST_RUNNER = "com.solmera.goteverything.test.IntegrationTestRunner"
    const val TEST_INSTRUMENTATION_RUNNER = "androidx.test.runner.AndroidJUnitRunner"
    const val BASELINE_PROFILE_NAMESPACE = "com.solmera.goteverything.baselineprofile"
    const val COMPILE_SDK = 34
    const val MIN_SDK = 28
    const val TARGET_SDK = 34
}
