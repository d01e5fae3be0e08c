package com.seldador.sensor

import com.seldador.sensor.rules.DefaultBehaviorRules

/**
 * Runs every rule over a stream of events. The engine feeds events into a
 * [RollingWindow] and asks each rule whether anything fired.
 */
class BehaviorEngine(
    private val rules: List<BehaviorRule> = DefaultBehaviorRules.ALL,
    windowMillis: Long = 30_000L,
    windowMaxEvents: Int = 4096,
    /** How long a repeat of the same rule and subject is suppressed. */
    private val suppressMillis: Long = 60_000L,
) {
    private val window = RollingWindow(windowMillis, windowMaxEvents)

    /** ruleId + subject -> last time it fired, for de-duplication. */
    private val lastFired = HashMap<String, Long>()

    /** Feed one event, return any new (non-duplicate) detections. */
    @Synchronized
    fun observe(e: SensorEvent): List<Detection> {
        // The event is added before any rule runs, so each rule's window already contains the
        // triggering event.
        window.add(e)
        val fresh = mutableListOf<Detection>()
        for (rule in rules) {
            for (d in rule.onEvent(e, window)) {
                val key = d.finding.ruleId + "|" + d.finding.subjectId
                val last = lastFired[key]
                // Suppression uses event time. A dropped repeat keeps the old timestamp, so
                // firings at 0 and 30000 give one detection, and 60000 fires again.
                if (last != null && e.at - last < suppressMillis) continue
                lastFired[key] = e.at
                fresh += d
            }
        }
        return fresh
    }

    /** Replay a whole recorded stream. */
    fun observeAll(stream: Iterable<SensorEvent>): List<Detection> =
        stream.flatMap { observe(it) }
}
