plugins {
    alias(libs.plugins.androidLibraryPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
}

android {
    namespace = "com.solmera.starter.di"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
    }
}

dependencies {
    api(project(":starter:presentation"))
    implementation(project(":starter:data"))
    api(platform(libs.koinBom))
    api(libs.koinAndroidxCompose)
}
