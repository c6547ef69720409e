/*
 * Runs generateFeatureModule on a temporary project whose settings hold only a root name. A domain
 * and data request must write just those layer modules, each with a namespace built from the base
 * package, feature and layer, and include them in settings. A presentation-only request is refused
 * before the feature directory exists.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.example.runTask
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.api.GradleException
import org.junit.jupiter.api.io.TempDir

class GenerateFeatureModuleTaskTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `writes the chosen layer modules and their settings includes`() {
        root.resolve("settings.gradle.kts").writeText("rootProject.name = \"demo\"\n")

        runTask(root, "generateFeatureModule", mapOf("featurePath" to "catalog", "basePackage" to "com.acme", "layers" to "domain,data"))

        // The namespace is the base package, the feature path and the layer joined by dots.
        assertContains(root.resolve("catalog/data/build.gradle.kts").readText(), "namespace = \"com.acme.catalog.data\"")
        assertTrue(root.resolve("catalog/domain/build.gradle.kts").isFile)
        assertFalse(root.resolve("catalog/presentation").exists())
        val settings = root.resolve("settings.gradle.kts").readText()
        // Includes follow the feature path as Gradle project paths, one line per layer.
        assertContains(settings, "include(\":catalog:domain\")")
        assertContains(settings, "include(\":catalog:data\")")
    }

    @Test
    fun `refuses a layer whose required layers are missing`() {
        root.resolve("settings.gradle.kts").writeText("rootProject.name = \"demo\"\n")

        val error = assertFailsWith<GradleException> {
            runTask(root, "generateFeatureModule", mapOf("featurePath" to "catalog", "basePackage" to "com.acme", "layers" to "presentation"))
        }

        assertContains(error.message!!, "Feature layer 'presentation' requires: domain.")
        // The dependency check runs before anything is written, so no catalog folder is left
        // behind.
        assertFalse(root.resolve("catalog").exists())
    }
}
