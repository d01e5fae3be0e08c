package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent
import com.seldador.sensor.TrustedPowerShell
import java.io.File
import java.nio.file.Files

abstract class ScriptTapProvider(
    private val scriptResource: String,
    override val name: String,
    override val privilege: Privilege,
    private val statusNote: String,
) : EventProvider {

    @Volatile private var process: Process? = null
    @Volatile private var reader: Thread? = null
    @Volatile private var startedAt: Long? = null

    // Owned temp artifacts, created in start() and removed in stop(). Each start() extracts the
    // bundled script into its own fresh temp dir under a unique file name.
    @Volatile private var scriptFile: File? = null
    @Volatile private var scriptDir: File? = null

    // Parsed from an optional "#elevated=…" line the script emits, telling whether the tap runs
    // inside an elevated PowerShell. Not reset by stop(). Null until the header arrives / when the
    // tap has no such header.
    @Volatile var reportedElevated: Boolean? = null
        private set

    /** Parse one line of tap output into an event, or null to skip it. */
    protected abstract fun parse(line: String): SensorEvent?

    override fun start(sink: (SensorEvent) -> Unit) {
        // A second start() while a process is recorded is a no-op; stop() clears the field, so
        // start() after stop() launches a fresh tap.
        if (process != null) return
        val script = javaClass.getResourceAsStream(scriptResource)?.bufferedReader()?.use { it.readText() }
            ?: error("bundled tap $scriptResource is missing")

        // Launch PowerShell by its trusted absolute path, never via PATH, whose first match can be
        // a user-controlled directory.
        val psExe = TrustedPowerShell.path()
            ?: error("no trusted powershell.exe found; refusing to launch the $name tap via PATH")

        val dir = Files.createTempDirectory("seldador-sensor-").toFile()
        dir.deleteOnExit()
        val tmp = File.createTempFile("tap-", ".ps1", dir).also { it.deleteOnExit() }
        tmp.writeText(script)
        scriptDir = dir
        scriptFile = tmp

        val p = ProcessBuilder(psExe, "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", tmp.absolutePath)
            .redirectErrorStream(true) // merge stderr so a spawn/exception failure is observable, not silent
            .start()
        process = p
        startedAt = System.currentTimeMillis()

        reader = Thread({
            // The loop ends only when the output stream hits EOF, such as after stop() kills the
            // process; interrupting this thread does not unblock a blocking read.
            p.inputStream.bufferedReader().forEachLine { line ->
                // Elevation header (metadata, not a telemetry event): record it, do not emit.
                if (line.startsWith("#elevated=")) {
                    // Anything but exactly "true" after trimming counts as not elevated, e.g.
                    // "#elevated= True" gives false.
                    reportedElevated = line.substringAfter('=').trim() == "true"
                    return@forEachLine
                }
                // Lines the subclass rejects are dropped silently, and the sink runs on this
                // reader thread, not the caller's.
                parse(line)?.let(sink)
            }
        }, "seldador-sensor-reader").apply { isDaemon = true; start() }
    }

    override fun stop() {
        // The tap is killed before its script is deleted, so a restart never races a still-running
        // copy.
        process?.destroyForcibly()
        process = null
        reader?.interrupt()
        reader = null
        // Remove the extracted temp script + its per-invocation dir (deleteOnExit only covers JVM-normal exit).
        scriptFile?.delete(); scriptFile = null
        // File.delete() removes a directory only when it is empty, so the script file must be
        // deleted first.
        scriptDir?.delete(); scriptDir = null
    }

    override fun status(): ProviderStatus =
        ProviderStatus(running = process?.isAlive ?: false, since = startedAt, note = statusNote)
}
