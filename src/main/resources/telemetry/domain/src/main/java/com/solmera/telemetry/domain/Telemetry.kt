package com.solmera.telemetry.domain

/** Records named product events. */
interface Telemetry {
    fun event(name: String, attributes: Map<String, String> = emptyMap())
}
