package com.solmera.telemetry.data

import android.util.Log
import com.solmera.telemetry.domain.Telemetry

/** Writes events to the device log until a telemetry backend is chosen. */
class LogTelemetry : Telemetry {
    override fun event(name: String, attributes: Map<String, String>) {
        Log.i("Telemetry", "$name $attributes")
    }
}
