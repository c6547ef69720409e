/*
 * Checks user-supplied generator inputs against fixed patterns and throws GradleException, with
 * the offending value in the message, when a check fails. The validators that return something
 * return the accepted value, the trimmed type, or derived FeatureCoordinates, so callers can
 * validate and assign in one step; validateDefaultValue only throws. Feature paths are split on
 * colons and rebuilt in three forms. Types must pass two regexes and an angle-bracket depth count,
 * and default values are judged against the declared type. The object holds only immutable
 * compiled regexes, so the calls need no particular order.
 */
package com.solmera.cleanandroidskeleton.support

import org.gradle.api.GradleException

internal object GeneratorValidation {
    private val featureSegmentRegex = Regex("[a-z][a-z0-9]*")
    private val packageSegmentRegex = Regex("[a-z][a-z0-9]*")
    private val classNameRegex = Regex("[A-Z][A-Za-z0-9]*")
    private val propertyNameRegex = Regex("[a-z][A-Za-z0-9]*")
    private val enumValueRegex = Regex("[A-Z][A-Z0-9_]*")
    private val importRegex = Regex("[a-z][A-Za-z0-9]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")
    private val kotlinTypeRegex = Regex("[A-Za-z_][A-Za-z0-9_?.]*(<.+>)?")
    private val kotlinTypeAllowedCharsRegex = Regex("[A-Za-z0-9_?.<>, ():-]+")
    /**
     * Inner characters are either anything but a quote or backslash, or a backslash plus any
     * character, so "a\"b" passes while "a"b" fails.
     */
    private val quotedStringRegex = Regex("\"([^\"\\\\]|\\\\.)*\"")
    private val intRegex = Regex("-?\\d+")
    /**
     * An optional L suffix is allowed, so both "5L" and "-5" pass.
     */
    private val longRegex = Regex("-?\\d+[lL]?")
    /**
     * The f or F suffix is mandatory, so "1.5f" and "2F" pass but "1.5" fails.
     */
    private val floatRegex = Regex("-?(\\d+\\.\\d+|\\d+)([fF])")
    private val doubleRegex = Regex("-?(\\d+\\.\\d+|\\d+)")
    private val customDefaultRegex = Regex("[A-Z][A-Za-z0-9]*\\.[A-Z][A-Za-z0-9_]*")

    fun validateFeaturePath(value: String): FeatureCoordinates {
        val segments = value.split(":")
        // An empty input splits into one empty segment, and "a::b" yields an empty middle segment;
        // both fail the segment regex.
        if (!(segments.isNotEmpty() && segments.all { it.matches(featureSegmentRegex) })) {
            throw GradleException(
                "Invalid featurePath '$value'. Use colon-separated lowercase alphanumeric segments, for example feature:subfeature."
            )
        }
        // For example, "feature:sub" becomes filesystemPath "feature/sub", gradlePath ":feature:sub"
        // and packagePath "feature.sub".
        return FeatureCoordinates(
            segments = segments,
            filesystemPath = segments.joinToString("/"),
            gradlePath = ":${segments.joinToString(":")}",
            packagePath = segments.joinToString("."),
        )
    }

    fun validateBasePackage(value: String, propertyName: String = "basePackage"): String {
        val segments = value.split(".")
        // "com" fails the two-segment minimum, and "com.Example" fails on the uppercase letter.
        if (!(segments.size >= 2 && segments.all { it.matches(packageSegmentRegex) })) {
            throw GradleException(
                "Invalid $propertyName '$value'. Use at least two lowercase alphanumeric package segments, for example com.example."
            )
        }
        return value
    }

    fun validateClassName(value: String, label: String): String =
        validateName(value, classNameRegex, label, "a Kotlin class name")

    fun validatePropertyName(value: String, label: String = "property name"): String =
        validateName(value, propertyNameRegex, label, "[a-z][A-Za-z0-9]*")

    fun validateEnumValue(value: String): String =
        validateName(value, enumValueRegex, "enum value", "[A-Z][A-Z0-9_]*")

    fun validateType(value: String, label: String = "Kotlin type"): String {
        val type = value.trim()
        // The generic group in kotlinTypeRegex accepts any characters, so the allowed-character
        // set and the bracket count narrow it; "List<Int>>" passes both regexes but drops to depth
        // -1 and is rejected.
        val isValid =
            type.isNotBlank() &&
                type.matches(kotlinTypeRegex) &&
                type.matches(kotlinTypeAllowedCharsRegex) &&
                hasBalancedAngles(type)
        if (!isValid) throw GradleException("Invalid $label '$value'.")
        return type
    }

    fun validateImport(value: String): String {
        if (!value.matches(importRegex)) throw GradleException("Invalid import '$value'.")
        return value
    }

    fun validateImports(values: List<String>): List<String> = values.map(::validateImport)

    fun validateDefaultValue(type: String, defaultValue: String, label: String) {
        // "Int?" gives normalizedType "Int" and nullable true, so the type-specific branches below
        // see the base type.
        val normalizedType = type.removeSuffix("?")
        val nullable = type.endsWith("?")
        val value = defaultValue.trim()

        val validDefault =
            when {
                // The first true branch decides, so "null" is accepted only for nullable types,
                // before any literal check.
                nullable && value == "null" -> true
                // This is a substring test, so any type name containing "List" accepts these
                // calls, including types not starting with "List<".
                value in setOf("emptyList()", "persistentListOf()") && normalizedType.contains("List") -> true
                value == "emptySet()" && normalizedType.contains("Set") -> true
                value == "emptyMap()" && normalizedType.contains("Map") -> true
                normalizedType == "String" -> value.matches(quotedStringRegex)
                normalizedType == "Boolean" -> value == "true" || value == "false"
                normalizedType == "Int" -> value.matches(intRegex)
                normalizedType == "Long" -> value.matches(longRegex)
                normalizedType == "Float" -> value.matches(floatRegex)
                normalizedType == "Double" -> value.matches(doubleRegex)
                // Empty-list calls were already accepted above, so for List types every other
                // value ends up false here.
                normalizedType.startsWith("List<") -> value == "emptyList()" || value == "persistentListOf()"
                normalizedType.startsWith("Set<") -> value == "emptySet()"
                normalizedType.startsWith("Map<") -> value == "emptyMap()"
                else -> value.matches(customDefaultRegex)
            }

        if (!validDefault) {
            throw GradleException("Invalid defaultValue '$defaultValue' for $label of type '$type'.")
        }
    }

    /**
     * The expected text is quoted verbatim in the error, so callers pass either a description or
     * the pattern itself.
     */
    fun validateName(value: String, regex: Regex, label: String, expected: String): String {
        if (!value.matches(regex)) throw GradleException("Invalid $label '$value'. Expected $expected.")
        return value
    }

    /**
     * Returns false as soon as a '>' closes more than was opened, so ">a<" fails even though the
     * counts are equal.
     */
    private fun hasBalancedAngles(value: String): Boolean {
        var depth = 0
        value.forEach { char ->
            when (char) {
                '<' -> depth++
                '>' -> {
                    depth--
                    if (depth < 0) return false
                }
            }
        }
        return depth == 0
    }
}
