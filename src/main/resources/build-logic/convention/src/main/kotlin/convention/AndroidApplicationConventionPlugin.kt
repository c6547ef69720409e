/*
 * Adds the Kotlin Android and Compose compiler plugins and fills the application extension from
 * Config, including SDK levels, id, test runner and the Compose feature. It then adds the app's
 * module dependencies, and adds the baseline profile module only when that plugin is also applied.
 */
package convention

import com.android.build.api.dsl.ApplicationExtension
import convention.utils.Config
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.dependencies

/** Configures the app module once the Android application plugin is applied after this one. */
class AndroidApplicationConventionPlugin : Plugin<Project> {
    /**
     * The block runs at once if the plugin is already applied and otherwise when it is, so
     * ApplicationExtension exists before configure reads it.
     */
    override fun apply(target: Project) = target.pluginManager.withPlugin("com.android.application") {
        with(target) {
            pluginManager.apply("org.jetbrains.kotlin.android")
            pluginManager.apply("org.jetbrains.kotlin.plugin.compose")
            extensions.configure<ApplicationExtension> {
                namespace = Config.NAMESPACE
                compileSdk = Config.COMPILE_SDK
                defaultConfig {
                    applicationId = Config.APPLICATION_ID
                    minSdk = Config.MIN_SDK
                    targetSdk = Config.TARGET_SDK
                    versionCode = 1
                    versionName = "1.0"
                    testInstrumentationRunner = Config.INTEGRATION_TEST_RUNNER
                }
                buildFeatures {
                    compose = true
                }
            }
            /* BASELINE_PROFILE_START */
            pluginManager.withPlugin("androidx.baselineprofile") {
                // This runs only when the baseline profile plugin is applied. A MINIMAL profile
                // skeleton run writes this file without the marked block.
                dependencies.add("baselineProfile", project(":baselineprofile"))
            }
            /* BASELINE_PROFILE_END */
            dependencies {
                // These three modules are always added; the generator also adds lines such as
                // telemetry:di here when those options are on.
                add("implementation", project(":ui"))
                add("implementation", project(":nav"))
                add("implementation", project(":utils"))
            }
        }
    }
}
