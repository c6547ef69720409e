plugins {
    `kotlin-dsl`
}

dependencies {
    compileOnly(libs.androidGradlePlugin)
}

gradlePlugin {
    plugins {
        register("androidApplication") {
            id = libs.plugins.conventionApplicationPluginId.get().pluginId
            implementationClass = "convention.AndroidApplicationConventionPlugin"
        }
    }
}
