plugins {
    alias(libs.plugins.androidApplicationPlugin) apply false
    alias(libs.plugins.androidLibraryPlugin) apply false
    alias(libs.plugins.androidTestPlugin) apply false
    alias(libs.plugins.kotlinAndroidPlugin) apply false
    alias(libs.plugins.composeCompilerPlugin) apply false
    alias(libs.plugins.kspPlugin) apply false
    alias(libs.plugins.baselineprofilePlugin) apply false
    alias(libs.plugins.detektPlugin)
}

detekt {
    buildUponDefaultConfig = true
    config.setFrom("config/detekt/detekt.yml")
    source.setFrom(fileTree(rootDir) { include("**/src/**/*.kt") })
}
