package com.seldador.sensor.providers

/** Snapshot of provider state for diagnostics. */
data class ProviderStatus(
    val running: Boolean,
    val since: Long?,
    val note: String = "",
)
