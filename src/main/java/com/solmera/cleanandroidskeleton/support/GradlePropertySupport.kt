/*
 * Turns Gradle properties into plain values: required strings are trimmed and must be non-empty,
 * optional booleans default to false when unset, and the target directory becomes a java.nio Path.
 */
package com.solmera.cleanandroidskeleton.support

import java.nio.file.Path
import org.gradle.api.GradleException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property

object GradlePropertySupport {
    fun requiredString(
        property: Property<String>,
        propertyName: String,
        usage: String? = null,
    ): String {
        // Trimming comes first, so a whitespace-only value counts as missing.
        val value = property.orNull?.trim()
        if (value.isNullOrEmpty()) {
            throw GradleException(
                buildString {
                    append("Missing required Gradle property $propertyName.")
                    // The usage text, when given, is added as a hint such as a command line to
                    // rerun.
                    if (usage != null) append(" Run with $usage.")
                }
            )
        }
        return value
    }

    fun optionalBoolean(property: Property<Boolean>): Boolean = property.orNull ?: false

    /**
     * Provider.get throws if the directory property has no value.
     */
    fun targetRoot(targetRoot: DirectoryProperty): Path = targetRoot.get().asFile.toPath()
}
