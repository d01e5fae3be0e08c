package com.seldador.sensor.rules

import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.sensor.Actor
import com.seldador.sensor.Detection
import com.seldador.sensor.Response

// Shared vocabulary for the dynamic tier: the closed sets the rules reason over.

/** Actors treated as AI agents. */
internal val AGENT_ACTORS = setOf(Actor.AI_AGENT, Actor.MCP_SERVER)

/** Allowlist of legitimate readers of lsass.exe. */
internal val LSASS_LEGITIMATE_READERS = setOf("lsass.exe", "wininit.exe", "services.exe", "csrss.exe")

/** Build a Detection around a Finding. */
internal fun det(
    ruleId: String, category: Category, severity: Severity,
    title: String, plain: String, recovery: String, evidenceRef: String,
    response: Response, evidence: Map<String, String>, pid: Long? = null,
) = Detection(
    finding = Finding(
        ruleId = ruleId, category = category, severity = severity,
        title = title, detail = plain, remediation = recovery,
        subjectId = evidenceRef, evidence = evidence,
    ),
    response = response, targetPid = pid,
)
