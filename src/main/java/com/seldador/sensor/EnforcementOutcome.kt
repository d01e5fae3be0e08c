package com.seldador.sensor

/**
 * Responses other than KILL and SUSPEND always yield ADVISORY. Only those two reach other
 * outcomes.
 */
enum class EnforcementOutcome {
    /** The process was terminated. */
    STOPPED,
    /** Nothing was killed; the detection is advisory only. */
    ADVISORY,
    /** Asked to act but there is no single process to act on. */
    NO_TARGET,
    /** Refused: it's a system process or the agent itself. */
    PROTECTED,
    /** Tried and failed (e.g. the process already exited, or insufficient rights). */
    FAILED
}
