/*
 * Prepares text for generated KDoc: description validates and trims user text, resolve falls back
 * when it is null, render wraps text in comment delimiters, and humanize turns identifiers into
 * lowercase words.
 */
package com.solmera.cleanandroidskeleton.support

import org.gradle.api.GradleException

object KDocSupport {
    fun description(value: String?, label: String): String? {
        val trimmed = value?.trim()
        if (trimmed != null && trimmed.contains("*/")) {
            throw GradleException("Invalid $label. KDoc descriptions must not contain '*/'.")
        }
        // Blank text becomes null, so resolve then picks the fallback.
        return trimmed?.takeIf { it.isNotEmpty() }
    }

    fun resolve(explicit: String?, fallback: String): String = explicit ?: fallback

    fun render(description: String, indent: String = ""): String {
        val lines = description.trim().lines().map(String::trim)
        if (lines.size == 1) return "$indent/** ${lines.single()} */"

        return buildString {
            appendLine("$indent/**")
            lines.forEach { line ->
                if (line.isEmpty()) {
                    // Blank lines keep a bare asterisk, so paragraph breaks stay inside the block.
                    appendLine("$indent *")
                } else {
                    appendLine("$indent * $line")
                }
            }
            append("$indent */")
        }
    }

    /**
     * "userIdValue" becomes "user id value", and "MAX_SIZE" has no lowercase-to-uppercase
     * boundary, so it becomes "max size".
     */
    fun humanize(identifier: String): String =
        identifier
            .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .replace('_', ' ')
            .lowercase()
}
