/*
 * Ranks how serious a finding is, from MEDIUM up to CRITICAL.
 */
package com.seldador.core.model

/** How serious a finding is. */
enum class Severity {
    MEDIUM,
    HIGH,
    CRITICAL,
}
