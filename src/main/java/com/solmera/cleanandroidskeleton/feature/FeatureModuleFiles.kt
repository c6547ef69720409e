package com.solmera.cleanandroidskeleton.feature

private const val TEMPLATE_INDENT = "        "

// Blank lines become empty; the first line gets only extraIndent, later lines also get the template indent.
internal fun String.alignedForTemplate(extraIndent: String, templateIndent: String = TEMPLATE_INDENT): String {
    // lines() also splits on CRLF, but output is always joined with LF. Example: "a\n\nb" with
    // extraIndent "  " gives "  a", "", then ten spaces plus "b".
    return lines().mapIndexed { index, line ->
        when {
            line.isBlank() -> ""
            index == 0 -> extraIndent + line
            else -> templateIndent + extraIndent + line
        }
    }.joinToString("\n")
}
