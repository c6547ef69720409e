plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.telemetry.presentation"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    implementation(project(":telemetry:domain"))
}
