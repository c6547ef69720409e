package com.solmera.cleanandroidskeleton.support

import com.squareup.kotlinpoet.FileSpec
import org.gradle.api.GradleException

object KotlinRenderSupport {
    private val PACKAGE_DECLARATION = Regex("^package .*$", RegexOption.MULTILINE)

    fun renderKotlinFile(
        packageName: String,
        imports: List<String> = emptyList(),
        body: String,
    ): String {
        val uniqueImports = imports
            .filter { it.isNotBlank() }
            .distinct()
            .sortedWith(KTLINT_IMPORT_ORDER)
        return buildString {
            appendLine("package $packageName")
            appendLine()
            if (uniqueImports.isNotEmpty()) {
                uniqueImports.forEach { appendLine("import $it") }
                appendLine()
            }
            // The body's trailing newlines are trimmed so that the final appendLine leaves exactly
            // one line break.
            append(body.trimEnd())
            appendLine()
        }.tidyGeneratedSource()
    }

    fun renderKotlinPoetFile(
        packageName: String,
        imports: List<String> = emptyList(),
        body: String,
    ): String = buildString {
        // No members are added, so the built spec's text holds only the package and import lines.
        val poet = FileSpec.builder(packageName, "Generated")
        imports
            .filter { it.isNotBlank() }
            .distinct()
            .sortedWith(KTLINT_IMPORT_ORDER)
            .forEach { import ->
                val lastDot = import.lastIndexOf('.')
                // Rejects an import with no dot ("Foo", lastDot -1), a leading dot (".Foo",
                // lastDot 0) or a trailing dot ("a.b."), because each import needs both a package
                // part and a name part.
                if (lastDot <= 0 || lastDot == import.lastIndex) {
                    throw GradleException("Invalid import '$import'.")
                }
                // Splits at the last dot, so "java.io.File" becomes package "java.io" and name
                // "File".
                poet.addImport(import.substring(0, lastDot), import.substring(lastDot + 1))
            }
        append(unescapePackageDeclaration(poet.build().toString().trimEnd()))
        appendLine()
        appendLine()
        append(body.trimEnd())
        appendLine()
    }.tidyGeneratedSource()

    // Removes backticks from the first package declaration line.
    private fun unescapePackageDeclaration(source: String): String {
        val declaration = PACKAGE_DECLARATION.find(source) ?: return source
        return source.replaceRange(
            declaration.range,
            declaration.value.replace("`", ""),
        )
    }
}

private const val IMPORT_GROUP_EVERYTHING_ELSE = 0
private const val IMPORT_GROUP_JAVA = 1
private const val IMPORT_GROUP_JAVAX = 2
private const val IMPORT_GROUP_KOTLIN = 3

/**
 * Orders imports by group first (everything else, then java., javax., kotlin.) and alphabetically
 * within each group, so "com.x.A" < "java.io.File" < "kotlin.math.max".
 */
internal val KTLINT_IMPORT_ORDER: Comparator<String> = compareBy<String>(
    { import ->
        when {
            import.startsWith("java.") -> IMPORT_GROUP_JAVA
            import.startsWith("javax.") -> IMPORT_GROUP_JAVAX
            import.startsWith("kotlin.") -> IMPORT_GROUP_KOTLIN
            else -> IMPORT_GROUP_EVERYTHING_ELSE
        }
    },
    { import -> import },
)

// Trims trailing whitespace, collapses runs of blank lines and drops blank lines before closing braces.
fun String.tidyGeneratedSource(): String {
    val tidied = mutableListOf<String>()
    lines()
        .map { it.trimEnd() }
        .forEach { line ->
            val previous = tidied.lastOrNull()
            // Skips a blank line at the start or after a kept blank line, so leading blank lines
            // vanish and runs of blank lines shrink to one.
            if (line.isEmpty() && (previous == null || previous.isEmpty())) return@forEach
            // A blank line just before a closing brace is removed first, so "foo()", "", "}"
            // becomes "foo()", "}".
            if (line.trimStart().startsWith("}") && previous?.isEmpty() == true) {
                tidied.removeAt(tidied.lastIndex)
            }
            tidied.add(line)
        }
    // The result always ends with exactly one newline, and empty input yields "\n".
    return tidied.joinToString("\n").trimEnd() + "\n"
}
