package com.seldador.sensor

import java.io.File

/**
 * The one place the sensor takes real action. It only ever kills a single,
 * non-protected process, and it refuses for anything else. When in doubt, it does
 * nothing and says so.
 *
 * This trusts the *response* the engine already decided on; it doesn't re-derive
 * severity.
 */
object Enforcer {

    /** Images we will never kill. */
    private val criticalImages = setOf(
        "system", "registry", "memory compression",
        "smss.exe", "csrss.exe", "wininit.exe", "winlogon.exe",
        "services.exe", "lsass.exe", "lsaiso.exe", "fontdrvhost.exe"
    )

    private fun isProtected(handle: ProcessHandle): Boolean {
        val pid = handle.pid()
        // Pids 0 through 4 and this process's own pid are always protected.
        if (pid <= 4 || pid == ProcessHandle.current().pid()) return true
        val image = handle.info().command().orElse(null) ?: return true // can't identify -> protect
        // Only the lowercased file name is compared, so any directory path to a listed image
        // matches.
        val name = File(image).name.lowercase()
        return name in criticalImages
    }

    fun enforce(d: Detection): EnforcementResult {
        if (d.response != Response.KILL && d.response != Response.SUSPEND) {
            return EnforcementResult(EnforcementOutcome.ADVISORY, "advisory (${d.response}); investigate")
        }
        val pid = d.targetPid ?: return EnforcementResult(EnforcementOutcome.NO_TARGET, "no single process to stop")
        // Checked before the lookup, so these pids are refused even when no live handle exists.
        if (pid <= 4 || pid == ProcessHandle.current().pid()) {
            return EnforcementResult(EnforcementOutcome.PROTECTED, "refused to stop protected process $pid")
        }
        // ProcessHandle.of is empty when no such process exists, and that is reported as already
        // gone.
        val handle = ProcessHandle.of(pid).orElse(null)
            ?: return EnforcementResult(EnforcementOutcome.FAILED, "process $pid is already gone")
        if (isProtected(handle)) {
            return EnforcementResult(EnforcementOutcome.PROTECTED, "refused to stop protected process $pid")
        }
        // A true result means termination was requested. It does not wait for the process to exit.
        val done = handle.destroyForcibly()
        return if (done) EnforcementResult(EnforcementOutcome.STOPPED, "stopped process $pid")
        else EnforcementResult(EnforcementOutcome.FAILED, "could not stop $pid (insufficient rights?)")
    }
}
