plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
    alias(libs.plugins.composeCompilerPlugin)
}

android {
    namespace = "com.solmera.ui"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
    buildFeatures {
        compose = true
    }
}

dependencies {
    api(platform(libs.androidxComposeBom))
    api(libs.androidxComposeMaterial3)
    api(libs.androidxActivityCompose)
}
