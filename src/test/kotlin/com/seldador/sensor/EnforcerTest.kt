/*
 * Checks which outcome the Enforcer reports for each kind of response and target pid. It only ever
 * builds one fixed finding and varies the response and pid.
 */
package com.seldador.sensor

import com.seldador.core.model.Category
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The Enforcer's refusals: it only ever stops a single, live, unprotected process. */
class EnforcerTest {

    private val finding = Finding(
        ruleId = "TEST-001", category = Category.DEVICE_INTEGRITY, severity = Severity.HIGH,
        title = "t", detail = "d", remediation = "r", subjectId = "pid:1", evidence = emptyMap(),
    )

    /**
     * Wraps the fixed finding in a Detection with the given response and pid, and returns only the
     * reported outcome.
     */
    private fun outcome(response: Response, pid: Long?) = Enforcer.enforce(Detection(finding, response, pid)).outcome

    @Test
    fun `only a kill or suspend of a live, unprotected pid is attempted`() {
        // Starts `true` and waits for it, so the pid belongs to a process that has already exited.
        // This needs a Unix-like host.
        val exited = ProcessBuilder("true").start().apply { waitFor() }.pid()
        // ALERT and OBSERVE are advisory even with a pid, and a null pid is NO_TARGET. Pid 4 and
        // the test JVM's own pid are refused as PROTECTED, while the exited pid gets FAILED.
        assertEquals(
            listOf(
                EnforcementOutcome.ADVISORY,
                EnforcementOutcome.ADVISORY,
                EnforcementOutcome.NO_TARGET,
                EnforcementOutcome.PROTECTED,
                EnforcementOutcome.PROTECTED,
                EnforcementOutcome.FAILED,
            ),
            listOf(
                outcome(Response.ALERT, exited),
                outcome(Response.OBSERVE, exited),
                outcome(Response.KILL, null),
                outcome(Response.SUSPEND, 4),
                outcome(Response.KILL, ProcessHandle.current().pid()),
                outcome(Response.KILL, exited),
            ),
        )
    }
}
