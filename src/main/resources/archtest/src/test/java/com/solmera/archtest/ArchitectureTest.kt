/*
 * Scans every Kotlin file under a module's domain/src/main folder, starting from the project root,
 * and fails with the list of files if any of their lines starts with an Android import.
 */
package com.solmera.archtest

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/** Checks layer rules across every module's sources. */
class ArchitectureTest {
    /**
     * Walks up from the working directory to the first folder holding settings.gradle.kts; first
     * throws if no ancestor has one.
     */
    private val projectRoot: File =
        generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "settings.gradle.kts").isFile }

    @Test
    fun domainSourcesDoNotImportAndroid() {
        val offenders = projectRoot.walkTopDown()
            .filter { it.extension == "kt" && "/domain/src/main/" in it.invariantSeparatorsPath }
            .filter { file -> file.readLines().any { it.startsWith("import android.") } }
            .toList()
        assertTrue("Domain sources import Android: $offenders", offenders.isEmpty())
    }
}
