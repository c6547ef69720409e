plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.nav"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}
