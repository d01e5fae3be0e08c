/*
 * Maps tab-separated connection lines from a PowerShell poll script to NetworkConnect events,
 * returning null for malformed lines.
 */
package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/**
 * Connection-flow provider. Polls the OS connection table; ETW's Kernel-Network provider (admin)
 * is the higher-fidelity upgrade.
 */
class NetworkProvider : ScriptTapProvider(
    scriptResource = "/network-provider.ps1",
    name = "windows-network (Get-NetTCPConnection poll)",
    privilege = Privilege.USER,
    statusNote = "user-level established-TCP poll; ETW Kernel-Network (admin) is the higher-fidelity upgrade",
) {
    override fun parse(line: String): SensorEvent? = parseLine(line)

    /** `[epochMillis, pid, image, remoteAddress, remotePort, protocol]` → [SensorEvent.NetworkConnect]. */
    internal fun parseLine(line: String): SensorEvent.NetworkConnect? {
        val f = line.split('\t')
        // A line with fewer than five fields cannot carry both address and port, so it is skipped.
        if (f.size < 5) return null
        val at = f[0].toLongOrNull() ?: return null
        // An unparsable pid becomes -1 instead of dropping the line, while the timestamp and port
        // are required.
        val pid = f[1].toLongOrNull() ?: -1L
        val image = f[2]
        val addr = f[3]
        val port = f[4].toIntOrNull() ?: return null
        // Protocol is optional, so a five-field line or a blank sixth field yields TCP.
        val proto = if (f.size >= 6 && f[5].isNotBlank()) f[5] else "TCP"
        return SensorEvent.NetworkConnect(at = at, pid = pid, image = image, remoteAddress = addr, remotePort = port, protocol = proto)
    }
}
