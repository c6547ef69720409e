plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.telemetry.di"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    api(project(":telemetry:domain"))
    implementation(project(":telemetry:data"))
    implementation(platform(libs.koinBom))
    implementation(libs.koinAndroidxCompose)
}
