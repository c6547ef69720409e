/*
 * Runs the skeleton generator in a temporary project seeded with a settings file and a root build
 * that only applies the plugin, then checks the written files by their text. Every run gets the
 * application and shared packages, and extra name-value pairs set other task properties. The cases
 * cover the default layout, a dry run, the guard against overwriting hand-edited files, a refused
 * option pairing, and a second run whose profile and preset remove modules, dependencies and
 * marked blocks.
 */
package com.solmera.cleanandroidskeleton

import com.solmera.cleanandroidskeleton.example.PLUGIN_ID
import com.solmera.cleanandroidskeleton.example.runTask
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.gradle.api.GradleException
import org.junit.jupiter.api.io.TempDir

class GenerateCleanAndroidSkeletonTaskTest {
    @TempDir
    lateinit var root: File

    /**
     * The asserted paths follow these values: app code goes under the application package, and ui
     * and starter code go under the shared one.
     */
    private val packages = mapOf("applicationPackage" to "com.acme.app", "sharedPackage" to "com.acme")

    private fun bootstrap(): File {
        // These are the minimal files the generator extends; the indented includeBuild asserted
        // later shows it writes inside the existing pluginManagement block.
        root.resolve("settings.gradle.kts").writeText("pluginManagement {\n}\n\nrootProject.name = \"demo\"\n")
        root.resolve("build.gradle.kts").writeText("plugins {\n    id(\"$PLUGIN_ID\") version \"0.1.0\"\n}\n")
        return root
    }

    private fun read(path: String) = root.resolve(path).readText()

    /**
     * With Map plus, a later pair with the same key replaces a package entry, because the
     * right-hand value wins.
     */
    private fun skeleton(vararg values: Pair<String, String>) = runTask(root, "generateCleanAndroidSkeleton", packages + values)

    @Test
    fun `a default run writes the skeleton with the chosen packages and theme`() {
        bootstrap()
        skeleton("themePrefix" to "Acme")

        assertContains(read("app/src/main/java/com/acme/app/MainActivity.kt"), "import com.acme.ui.theme.AcmeTheme")
        assertContains(read("ui/src/main/java/com/acme/ui/theme/Theme.kt"), "fun AcmeTheme(")
        assertContains(read("build-logic/convention/src/main/kotlin/convention/utils/Config.kt"), "const val APPLICATION_ID = \"com.acme.app\"")
        assertContains(read("build.gradle.kts"), "id(\"$PLUGIN_ID\") version \"0.1.0\"")
        val settings = read("settings.gradle.kts")
        assertContains(settings, "    includeBuild(\"build-logic\")")
        assertContains(settings, "include(\":starter:di\")")
        assertContains(read(".clean-android-skeleton/manifest.json"), "\"path\": \"ui/src/main/java/com/acme/ui/theme/Theme.kt\"")
        // No file in the tree may still contain the template sources' own package word.
        assertFalse(root.walk().any { it.isFile && "solmera" in it.readText() })
    }

    @Test
    fun `a dry run writes nothing`() {
        bootstrap()
        skeleton("dryRun" to "true")

        // Only the two bootstrap files remain, so a dry run creates no directories and no
        // manifest.
        assertEquals(setOf("settings.gradle.kts", "build.gradle.kts"), root.list()!!.toSet())
    }

    @Test
    fun `a rerun after a hand edit refuses without overwrite and replaces with it`() {
        bootstrap()
        skeleton()
        val theme = root.resolve("ui/src/main/java/com/acme/ui/theme/Theme.kt")
        theme.appendText("// edited\n")

        // A second default run refuses because the theme file was changed by hand; the message
        // lists that path after a dash, and the edit survives.
        val error = assertFailsWith<GradleException> { skeleton() }
        assertContains(error.message!!, "- ui/src/main/java/com/acme/ui/theme/Theme.kt")
        assertContains(theme.readText(), "// edited")

        skeleton("overwriteExisting" to "true")
        assertFalse(theme.readText().contains("// edited"))
    }

    @Test
    fun `the app shell refuses room storage`() {
        bootstrap()
        // This option pairing is refused, and the message names the storage property and the
        // preset it needs.
        val error = assertFailsWith<GradleException> { skeleton("architecturePreset" to "APP_SHELL", "demoStorage" to "ROOM") }

        assertEquals("cleanSkeletonDemoStorage only applies to the clean-demo architecture preset.", error.message)
    }

    @Test
    fun `profile, preset, storage and telemetry add and remove their modules and app dependencies`() {
        bootstrap()
        val convention = "build-logic/convention/src/main/kotlin/convention/AndroidApplicationConventionPlugin.kt"

        // The first run turns every option on: the baseline profile module and plugin, Room
        // storage and telemetry.
        skeleton("profile" to "PRODUCTION", "demoStorage" to "ROOM", "includeTelemetry" to "true")
        assertContains(read("settings.gradle.kts"), "include(\":baselineprofile\")")
        assertContains(read("app/build.gradle.kts"), "alias(libs.plugins.baselineprofilePlugin)")
        assertContains(read("baselineprofile/src/main/java/com/acme/app/baselineprofile/BaselineProfileGenerator.kt"), "\"Lcom/acme/app/\"")
        assertContains(read("starter/data/src/main/java/com/acme/starter/data/StarterDataModule.kt"), "class RoomNoteRepository")
        assertTrue(root.resolve("telemetry/di/src/main/java/com/acme/telemetry/di/TelemetryModule.kt").isFile)
        assertContains(read(convention), "add(\"implementation\", project(\":telemetry:di\"))")
        assertContains(read(convention), "BASELINE_PROFILE_START")

        // This run uses overwriteExisting because it rewrites files the first run made; the checks
        // below show that dependencies and marked blocks are removed, not left stale.
        skeleton("profile" to "MINIMAL", "architecturePreset" to "APP_SHELL", "overwriteExisting" to "true")
        assertFalse(read(convention).contains(":telemetry:di"))
        assertFalse(read(convention).contains(":starter:di"))
        assertFalse(read(convention).contains("BASELINE_PROFILE_START"))
        assertFalse(read("app/build.gradle.kts").contains("baselineprofile"))
        // With no starter module, the app shell's strings include app_ready_message.
        assertContains(read("app/src/main/res/values/strings.xml"), "app_ready_message")
    }
}
