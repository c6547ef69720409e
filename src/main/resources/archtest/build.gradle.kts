plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.archtest"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    testImplementation(libs.junit)
}
