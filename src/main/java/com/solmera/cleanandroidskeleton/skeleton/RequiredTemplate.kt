/*
 * Names a required template path; directories display with a trailing slash.
 */
package com.solmera.cleanandroidskeleton.skeleton

internal data class RequiredTemplate(
    val path: String,
    val isDirectory: Boolean
) {
    fun displayPath(): String = if (isDirectory) "$path/" else path
}
