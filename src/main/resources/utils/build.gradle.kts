plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.utils"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}
