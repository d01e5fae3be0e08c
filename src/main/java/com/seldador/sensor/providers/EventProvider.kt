package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/** Pluggable source of low-level [SensorEvent]s. */
interface EventProvider {
    /** Human-readable name for banners and diagnostics. */
    val name: String

    /** Privilege tier this backend needs. */
    val privilege: Privilege

    /** Begin emitting [SensorEvent]s into [sink]. */
    fun start(sink: (SensorEvent) -> Unit)

    /** Stop and release the provider's resources. */
    fun stop()

    /** Current state of the provider. */
    fun status(): ProviderStatus
}
