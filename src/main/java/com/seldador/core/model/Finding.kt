package com.seldador.core.model

/** One reported problem: what fired, how bad it is, what it means and what to do about it. */
data class Finding(
    val ruleId: String,
    val category: Category,
    val severity: Severity,
    val title: String,
    /** Plain-language explanation of what was seen. */
    val detail: String,
    val remediation: String,
    /** What the finding is about, e.g. `pid:1234`; the engine de-duplicates on it. */
    val subjectId: String,
    val evidence: Map<String, String>,
)
