/*
 * Parses TOML files with tomlj and reads typed values out of their tables. Each missing or
 * malformed value becomes a GradleException that names the dotted path built from label and key.
 * The string readers trim values and treat blank values as absent. The required readers throw
 * where the optional ones return null or a default.
 */
package com.solmera.cleanandroidskeleton.support

import org.gradle.api.GradleException
import org.tomlj.Toml
import org.tomlj.TomlArray
import org.tomlj.TomlParseResult
import org.tomlj.TomlTable
import java.nio.file.Path

object TomlSupport {
    fun parseToml(path: Path): TomlParseResult {
        val result = Toml.parse(path)
        // All parse errors are reported together, one per line, in place of only the first.
        if (result.hasErrors()) {
            throw GradleException(
                "Failed to parse TOML file ${path.toAbsolutePath()}:\n" +
                    result.errors().joinToString("\n") { "- ${it.message}" },
            )
        }
        return result
    }

    fun tableNames(root: TomlTable?, label: String): List<String> {
        if (root == null) return emptyList()
        // Keys come back in keySet order, and a single non-table value fails the whole call. A
        // null root gives an empty list.
        return root.keySet().map { key ->
            if (!root.isTable(key)) {
                throw GradleException("Unsupported value under $label.$key. Expected a TOML table.")
            }
            key
        }
    }

    /**
     * A whitespace-only value such as "  " counts as missing.
     */
    fun string(table: TomlTable, key: String, label: String): String =
        table.getString(key)?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw GradleException("Missing required TOML value $label.$key.")

    fun optionalString(table: TomlTable, key: String): String? =
        table.getString(key)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Reads the same way as string and differs only in the error message.
     */
    fun code(table: TomlTable, key: String, label: String): String =
        table.getString(key)?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw GradleException("Missing required TOML code value $label.$key.")

    fun optionalCode(table: TomlTable, key: String): String? =
        table.getString(key)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The default applies only when getBoolean returns null.
     */
    fun boolean(table: TomlTable, key: String, defaultValue: Boolean): Boolean =
        table.getBoolean(key) ?: defaultValue

    fun optionalBoolean(table: TomlTable, key: String): Boolean? =
        table.getBoolean(key)

    fun positiveInt(table: TomlTable, key: String, label: String): Int {
        // TOML integers come back as Long, so the range check runs before narrowing.
        val value = table.getLong(key)
            ?: throw GradleException("Missing required TOML value $label.$key.")
        // Rejects 0, -3 and 2147483648 but accepts 2147483647, so toInt never truncates.
        if (value <= 0 || value > Int.MAX_VALUE) {
            throw GradleException("Invalid $label.$key '$value'. Expected a positive integer.")
        }
        return value.toInt()
    }

    fun stringArray(table: TomlTable, key: String, label: String, required: Boolean = false): List<String> {
        // An absent array throws only when required is set. A present but empty array returns an
        // empty list even when it is required.
        val array = table.getArray(key)
            ?: if (required) throw GradleException("Missing required TOML array $label.$key.")
            else return emptyList()
        return toStringList(array, "$label.$key")
    }

    fun tableArray(table: TomlTable, key: String): List<TomlTable> {
        val array = table.getArray(key) ?: return emptyList()
        // The first element that is not a table aborts the call and reports its index. The error
        // message uses the key alone, without a label.
        return List(array.size()) { index ->
            array.get(index) as? TomlTable
                ?: throw GradleException("Invalid TOML array $key at index $index. Expected a table.")
        }
    }

    fun assertUnique(values: List<String>, label: String) {
        // Reports the first value, in order of first appearance, that occurs more than once. For
        // example, ["a","b","a","b"] reports 'a'. Comparison is exact and case-sensitive.
        val duplicate = values.groupingBy { it }.eachCount().entries.firstOrNull { it.value > 1 }?.key
        if (duplicate != null) {
            throw GradleException("Duplicate $label '$duplicate'.")
        }
    }

    private fun toStringList(array: TomlArray, label: String): List<String> =
        List(array.size()) { index ->
            array.getString(index)?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw GradleException("Invalid TOML array $label at index $index. Expected a non-blank string.")
        }
}
