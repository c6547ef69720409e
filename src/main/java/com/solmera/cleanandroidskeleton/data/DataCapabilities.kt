/*
 * Holds two flags named room and datastore; each can be true, false or null.
 */
package com.solmera.cleanandroidskeleton.data

data class DataCapabilities(
    val room: Boolean?,
    val datastore: Boolean?,
)
