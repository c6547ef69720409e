plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.telemetry.screenshot"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    testImplementation(project(":telemetry:presentation"))
    testImplementation(libs.junit)
}
