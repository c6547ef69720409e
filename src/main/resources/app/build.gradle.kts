plugins {
    alias(libs.plugins.conventionApplicationPluginId)
    alias(libs.plugins.androidApplicationPlugin)
}
