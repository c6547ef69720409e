plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
    alias(libs.plugins.composeCompilerPlugin)
}

android {
    namespace = "com.solmera.starter.presentation"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
    buildFeatures {
        compose = true
    }
}

dependencies {
    api(project(":starter:domain"))
    implementation(project(":ui"))
    implementation(libs.androidxLifecycleRuntimeCompose)
    implementation(libs.androidxLifecycleViewModelCompose)
}
