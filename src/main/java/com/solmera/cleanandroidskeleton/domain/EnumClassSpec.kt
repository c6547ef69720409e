/*
 * Model spec for an enum, holding its values as strings plus an optional description.
 */
package com.solmera.cleanandroidskeleton.domain

data class EnumClassSpec(
    override val name: String,
    val values: List<String>,
    override val description: String? = null
) : ModelSpec
