/*
 * Pairs an enforcement outcome with a human-readable message from Enforcer.enforce.
 */
package com.seldador.sensor

/**
 * detail is free text, such as "stopped process 1234".
 */
data class EnforcementResult(val outcome: EnforcementOutcome, val detail: String)
