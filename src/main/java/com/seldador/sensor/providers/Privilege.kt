package com.seldador.sensor.providers

/** Privilege tier a backend requires. */
enum class Privilege {
    /** Runs as the user. */
    USER,

    /** Requires Administrator on Windows / root elsewhere. */
    ADMIN,

    /** Requires protected-process-light access. */
    PPL,
}
