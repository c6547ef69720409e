plugins {
    alias(libs.plugins.androidTestPlugin)
    alias(libs.plugins.kotlinAndroidPlugin)
    alias(libs.plugins.baselineprofilePlugin)
}

android {
    namespace = "com.solmera.goteverything.baselineprofile"
    compileSdk = 34
    defaultConfig {
        minSdk = 28
        targetSdk = 34
        testInstrumentationRunner = "androidx.test.runner.AndroidJUnitRunner"
    }
    targetProjectPath = ":app"
}

dependencies {
    implementation(libs.androidxTestExtJunit)
    implementation(libs.androidxTestUiautomator)
    implementation(libs.androidxBenchmarkMacroJunit4)
}
