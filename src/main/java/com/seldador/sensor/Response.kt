package com.seldador.sensor

/**
 * What the sensor does about a detection.
 */
enum class Response {
    /** Record it. */
    OBSERVE,

    /** Record it and flag it. Doesn't touch the process tree. */
    ALERT,

    /** Stop the offending process; the enforcer handles it like [KILL]. */
    SUSPEND,

    /** Terminate it. */
    KILL
}
