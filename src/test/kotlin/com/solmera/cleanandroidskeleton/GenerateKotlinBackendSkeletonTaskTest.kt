/*
 * Runs generateKotlinBackendSkeleton in temporary folders that start empty, with the framework,
 * base package and service name set as task properties. The checks cover the SPRING and KTOR
 * variants, the guard on a rerun, and replacing a root build that only applies this plugin.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.example.PLUGIN_ID
import com.solmera.cleanandroidskeleton.example.runTask
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.gradle.api.GradleException
import org.junit.jupiter.api.io.TempDir

class GenerateKotlinBackendSkeletonTaskTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `writes a spring and a ktor skeleton`() {
        // Separate folders keep the two frameworks' settings and build files from overwriting each
        // other.
        val spring = root.resolve("spring")
        val ktor = root.resolve("ktor")

        runTask(spring, "generateKotlinBackendSkeleton", mapOf("framework" to "SPRING", "basePackage" to "com.acme.orders", "serviceName" to "orders"))
        runTask(ktor, "generateKotlinBackendSkeleton", mapOf("framework" to "KTOR", "basePackage" to "com.acme.orders", "serviceName" to "orders"))

        assertContains(spring.resolve("server/src/main/kotlin/com/acme/orders/BackendApplication.kt").readText(), "@SpringBootApplication")
        assertContains(spring.resolve("server/build.gradle.kts").readText(), "implementation(libs.coroutines.reactor)")
        assertContains(ktor.resolve("server/build.gradle.kts").readText(), "libs.ktor.netty")
        assertContains(ktor.resolve("settings.gradle.kts").readText(), "rootProject.name = \"orders\"")
    }

    @Test
    fun `refuses a rerun without overwrite`() {
        // Only the service name is set, so the framework and package use the task's defaults.
        runTask(root, "generateKotlinBackendSkeleton", mapOf("serviceName" to "orders"))
        val settings = root.resolve("settings.gradle.kts")
        settings.appendText("// edited\n")

        val error = assertFailsWith<GradleException> {
            runTask(root, "generateKotlinBackendSkeleton", mapOf("serviceName" to "orders"))
        }

        // The refusal names the backend-specific overwrite property and leaves the hand-edited
        // settings untouched.
        assertContains(error.message!!, "kotlinBackendOverwriteExisting=true")
        assertContains(settings.readText(), "// edited")
        // With overwrite on, the run rewrites settings even when the service name changes, and the
        // hand edit is gone.
        runTask(root, "generateKotlinBackendSkeleton", mapOf("serviceName" to "renamed", "overwriteExisting" to "true"))
        assertEquals(false, settings.readText().contains("// edited"))
    }

    @Test
    fun `replaces a root build that only applies this plugin at a version`() {
        // This root build holds nothing but this plugin at a version, so the generator may replace
        // it with its own.
        root.resolve("build.gradle.kts").writeText("plugins {\n    id(\"$PLUGIN_ID\") version \"0.1.0\"\n}\n")

        runTask(root, "generateKotlinBackendSkeleton", mapOf("serviceName" to "orders"))

        // The new root build declares the Kotlin JVM plugin without applying it at the root.
        assertContains(root.resolve("build.gradle.kts").readText(), "alias(libs.plugins.kotlin.jvm) apply false")
    }
}
