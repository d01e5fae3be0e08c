/*
 * Pushes a fixed event list synchronously into the sink on start. Status reports it as not
 * running, dated from the first event's timestamp.
 */
package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/** Replay backend: emits a fixed list of recorded events in-process. */
class ReplayProvider(private val events: List<SensorEvent>) : EventProvider {
    override val name: String = "replay"
    override val privilege: Privilege = Privilege.USER

    private var started: Long? = null

    override fun start(sink: (SensorEvent) -> Unit) {
        // Stays null for an empty list.
        started = events.firstOrNull()?.at
        for (e in events) sink(e)
    }

    override fun stop() {}

    override fun status(): ProviderStatus =
        ProviderStatus(running = false, since = started, note = "replay of ${events.size} recorded events")
}
