/*
 * Binds one LogTelemetry instance as the Telemetry every Koin consumer receives.
 */
package com.solmera.telemetry.di

import com.solmera.telemetry.data.LogTelemetry
import com.solmera.telemetry.domain.Telemetry
import org.koin.dsl.module

/** Provides the app-wide [Telemetry]. */
val telemetryModule = module {
    single<Telemetry> { LogTelemetry() }
}
