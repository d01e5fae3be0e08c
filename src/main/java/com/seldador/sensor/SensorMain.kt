package com.seldador.sensor

import com.seldador.sensor.providers.DnsProvider
import com.seldador.sensor.providers.NetworkProvider
import com.seldador.sensor.providers.Privilege
import com.seldador.sensor.providers.WindowsProcessProvider
import java.util.concurrent.CountDownLatch

/**
 * `seldador-sensor` — live detection. Wires the process, network and DNS providers into a
 * [BehaviorEngine] and prints every observed event and every detection the moment it fires.
 *
 *   -Dseldador.sensor.seconds=<n>   watch for n seconds, then stop (default: watch until stopped)
 *   -Dseldador.sensor.demo=true     also replay a built-in set of synthetic attack events through
 *                                    the real engine; nothing on the machine is touched.
 *
 * When running elevated the process tap uses ETW; otherwise it falls back to polling.
 */
private val engine = BehaviorEngine(windowMillis = 600_000L, windowMaxEvents = 8_192)

/**
 * A missing or non-numeric seconds value leaves this null, which selects watch-until-stopped mode.
 */
fun main() {
    val seconds = System.getProperty("seldador.sensor.seconds")?.toLongOrNull()
    // Only "true", in any letter case, turns the demo on; any other value or an absent property
    // leaves it off.
    val demo = System.getProperty("seldador.sensor.demo")?.toBoolean() ?: false

    val elevated = WindowsElevation.isAdmin()
    // Elevation picks the ETW process tap; without it the poll fallback is used.
    val processProvider = if (elevated) WindowsProcessProvider.etw() else WindowsProcessProvider.poll()

    // Three sources feed the same sink: the process tap plus the network and DNS providers.
    val networkProvider = NetworkProvider()
    val dnsProvider = DnsProvider()
    val activeProviders = listOf(processProvider, networkProvider, dnsProvider)

    println("Seldador sensor")
    println("  running elevated : ${elevated}")
    for (p in activeProviders) {
        println("  provider         : ${p.name}  [needs ${p.privilege}]")
    }
    if (!elevated && processProvider.privilege == Privilege.USER) {
        println("  note             : not elevated — process tap is the poll fallback. Run as admin for ETW.")
    }
    val window = if (seconds != null) "Watching for ${seconds}s." else "Watching until stopped."
    println("$window Detections print as ALERT lines.")

    // Only the timed branch counts this down. In untimed mode main blocks on it until the process
    // is ended, and the shutdown hook then stops the providers.
    val finished = CountDownLatch(1)

    // Stop the providers on shutdown.
    Runtime.getRuntime().addShutdownHook(Thread { for (p in activeProviders) p.stop() })
    val sink: (SensorEvent) -> Unit = { event ->
        // Observed raw event first (process/network/dns) so a viewer reads event → alert.
        when (event) {
            is SensorEvent.ProcessStart -> println(
                "  observed  proc  pid=${event.pid}  ${Images.basename(event.image)}" +
                "  <-  ${Images.basename(event.parentImage)}"
            )
            is SensorEvent.NetworkConnect -> println(
                "  observed  net   pid=${event.pid}  ${Images.basename(event.image)}" +
                "  ->  ${event.remoteAddress}:${event.remotePort}"
            )
            is SensorEvent.DnsQuery -> println("  observed  dns   ${event.queryName}")
            else -> {}
        }
        for (d in engine.observe(event)) {
            // Held so that another tap's output can't come between an ALERT line and its outcome.
            synchronized(System.out) {
                println("  ALERT  ${d.finding.ruleId}  [${d.response}]  ${d.finding.title}")
                val result = Enforcer.enforce(d)
                println("         ${result.outcome}  ${result.detail}")
            }
        }
    }

    // Providers start before the demo so live events and demo alerts interleave in one output
    // stream.
    for (p in activeProviders) p.start(sink)
    if (demo) injectDemo()

    if (seconds != null) {
        // The seconds value is converted to milliseconds, e.g. 30 becomes 30_000.
        Thread.sleep(seconds * 1000)
        // In timed mode the providers are stopped here, and the shutdown hook calls stop again at
        // exit.
        for (p in activeProviders) p.stop()
        finished.countDown()
    } else {
        finished.await()
    }
    println("Sensor stopped.")
}

/**
 * Replay a synthetic sequence through the engine: an Office parent spawning a shell with an
 * encoded command line, an MCP server spawning a child, an opaque DNS query name, and a periodic
 * phone-home to an external address. No real process is run; nothing on the machine is touched.
 */
private fun injectDemo() {
    // Demo timestamps are offsets in milliseconds from t0, so the whole sequence stays well inside
    // the engine's 600_000 ms window.
    val t0 = System.currentTimeMillis()
    println("[DEMO] injecting synthetic attack events — no real malware, nothing on the machine is touched")
    val stream: List<SensorEvent> = buildList {
        // (1) An Office parent spawns a shell with an encoded command line.
        add(
            SensorEvent.ProcessStart(
                at = t0, pid = 999001, image = "powershell.exe",
                commandLine = "powershell -enc <synthetic>", parentPid = 999000, parentImage = "winword.exe",
            )
        )
        // (2) An MCP (Model Context Protocol) server spawns a child.
        add(
            SensorEvent.ProcessStart(
                at = t0 + 1, pid = 999010, image = "node.exe",
                actor = Actor.MCP_SERVER,
            )
        )
        // parentPid matches the node.exe pid above, which links this child to the MCP server.
        add(
            SensorEvent.ProcessStart(
                at = t0 + 2, pid = 999011, image = "cmd.exe", commandLine = "cmd /c whoami",
                parentPid = 999010, parentImage = "node.exe",
            )
        )
        // (3) A DNS query whose subdomain is a long opaque base64-shaped blob under a reserved
        //     .example domain.
        add(
            SensorEvent.DnsQuery(
                at = t0 + 3, pid = -1, image = "",
                queryName = "d2VkbmVzZGF5c2VjcmV0ZXhmaWx0cmF0aW9uZGF0YWJsb2I.evil.example",
            )
        )
        // (4) Periodic phone-home: 5 connects to one external address at a regular 2s interval.
        for (i in 0 until 5) {
            // The 2_000L literal keeps the arithmetic in Long. Connects land at t0 + 10_000,
            // 12_000, 14_000, 16_000 and 18_000.
            add(
                SensorEvent.NetworkConnect(
                    at = t0 + 10_000 + i * 2_000L, pid = 999020, image = "rat.exe",
                    remoteAddress = "203.0.113.7", remotePort = 443,
                )
            )
        }
    }
    // Demo events go straight to the engine rather than through the sink, so they print no
    // "observed" lines, only [DEMO] ALERT lines.
    for (event in stream) {
        for (d in engine.observe(event)) {
            println("[DEMO] ALERT  ${d.finding.ruleId}  [${d.response}]  ${d.finding.title}")
        }
    }
}
