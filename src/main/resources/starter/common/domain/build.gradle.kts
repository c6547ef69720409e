plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.starter.domain"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    api(libs.kotlinxCoroutinesCore)
}
