package com.seldador.sensor.providers

import com.seldador.sensor.Actor
import com.seldador.sensor.Images
import com.seldador.sensor.SensorEvent

/**
 * Windows process-creation events with parent lineage, via a PowerShell tap.
 * Actor attribution here is by executable BASENAME vs a known agent-launcher set.
 *
 * Two variants:
 *   - [poll]  — the USER-tier tap: a Win32_Process poll script.
 *   - [etw]   — the privileged, event-driven Win32_ProcessStartTrace feed (ETW-backed, machine-wide);
 *               it requires `ADMIN`.
 */
class WindowsProcessProvider private constructor(
    scriptResource: String,
    name: String,
    privilege: Privilege,
    statusNote: String,
) : ScriptTapProvider(scriptResource, name, privilege, statusNote) {

    /** User-tier Win32_Process poll — works without Administrator. */
    constructor() : this(
        POLL_SCRIPT, "windows-process (Win32_Process poll)", Privilege.USER, POLL_NOTE,
    )

    private val agentImages = setOf(
        "ollama.exe", "ollama app.exe", "lmstudio.exe", "lm studio.exe",
        "jan.exe", "gpt4all.exe", "llama-server.exe", "koboldcpp.exe", "localai.exe",
    )

    // TAB-separated by the script, so raw Windows paths pass through unmangled.
    // ts, pid, ppid, parentImage, image, cmd (cmd optional)
    override fun parse(line: String): SensorEvent? = parseLine(line)

    internal fun parseLine(line: String): SensorEvent.ProcessStart? {
        // Empty fields are kept, so "1\t2\t\t\tx.exe" gives five fields: ppid falls back to -1 and
        // parentImage is "".
        val f = line.split('\t')
        // Five fields are required and the sixth (cmd) is optional; shorter lines are skipped.
        if (f.size < 5) return null
        val ts = f[0].toLongOrNull() ?: return null
        val pid = f[1].toLongOrNull() ?: return null
        // Only ts and pid must parse. An unparsable ppid keeps the event and becomes -1.
        val ppid = f[2].toLongOrNull() ?: -1L
        val parentImage = f[3]
        val image = f[4]
        val cmd = f.getOrElse(5) { "" }
        // Only the basename is compared, by exact set membership against these lowercase names, so
        // the install directory never matters.
        val actor = if (Images.basename(image) in agentImages) Actor.AI_AGENT else Actor.UNKNOWN
        return SensorEvent.ProcessStart(
            at = ts, pid = pid, image = image, actor = actor,
            commandLine = cmd, parentPid = ppid, parentImage = parentImage,
        )
    }

    companion object {
        private const val POLL_SCRIPT = "/process-provider.ps1"
        private const val ETW_SCRIPT = "/process-provider-etw.ps1"

        private const val POLL_NOTE =
            "user-level Win32_Process poll; ETW Kernel-Process (admin) is the higher-fidelity upgrade"
        private const val ETW_NOTE =
            "privileged Win32_ProcessStartTrace (ETW-backed, machine-wide, event-driven)"

        /** User-tier poll. */
        fun poll(): WindowsProcessProvider = WindowsProcessProvider()

        /** Privileged ETW tap. */
        fun etw(): WindowsProcessProvider = WindowsProcessProvider(
            ETW_SCRIPT, "windows-process (Win32_ProcessStartTrace / ETW)", Privilege.ADMIN, ETW_NOTE,
        )
    }
}
