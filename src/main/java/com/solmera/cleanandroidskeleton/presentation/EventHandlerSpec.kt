/*
 * Pairs an event identifier with a handler body, both kept as plain strings.
 */
package com.solmera.cleanandroidskeleton.presentation

data class EventHandlerSpec(
    val event: String,
    val body: String
)
