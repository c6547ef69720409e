plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.starter.data"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    implementation(project(":starter:domain"))
    implementation(platform(libs.koinBom))
    implementation(libs.koinAndroidxCompose)
    implementation(libs.androidxDatastorePreferences)
}
