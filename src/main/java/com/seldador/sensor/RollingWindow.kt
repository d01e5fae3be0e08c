package com.seldador.sensor

/**
 * A bounded, time-ordered buffer of recent events. Rules reason over "events in the
 * last N milliseconds correlated with this one", and that window is what they're given.
 *
 * Bounded by time as well as by count.
 */
class RollingWindow(
    private val maxAgeMillis: Long = 30_000L,
    private val maxEvents: Int = 4_096,
) {
    init {
        require(maxAgeMillis > 0) { "maxAgeMillis must be positive" }
        require(maxEvents > 0) { "maxEvents must be positive" }
    }

    /**
     * This has no locking of its own. BehaviorEngine.observe is synchronized around its add calls.
     */
    private val events = ArrayDeque<SensorEvent>()

    /** Add an event and prune anything older than the window (or beyond the cap). */
    fun add(e: SensorEvent) {
        events.addLast(e)
        val cutoff = e.at - maxAgeMillis
        // Pruning from the head assumes time order. For example, with maxAge 30000, adding an
        // event at 50000 drops everything before 20000.
        while (events.isNotEmpty() && events.first().at < cutoff) events.removeFirst()
        // The count cap runs after the time prune and drops the oldest entries first.
        while (events.size > maxEvents) events.removeFirst()
    }

    /** Everything currently in the window, oldest first. */
    fun snapshot(): List<SensorEvent> = events.toList()

    val size: Int get() = events.size

    /** Events whose timestamp falls within `[endingAt - ofMillis, endingAt]`. */
    fun within(endingAt: Long, ofMillis: Long): List<SensorEvent> =
        events.filter { it.at in (endingAt - ofMillis)..endingAt }

    /** Typed view: e.g. `ofType<SensorEvent.ProcessStart>()`. */
    inline fun <reified T : SensorEvent> ofType(): List<T> = snapshot().filterIsInstance<T>()

    /** The most recent process-start for a pid, if we've seen it. */
    fun latestProcessStart(pid: Long): SensorEvent.ProcessStart? =
        events.filterIsInstance<SensorEvent.ProcessStart>().lastOrNull { it.pid == pid }
}
