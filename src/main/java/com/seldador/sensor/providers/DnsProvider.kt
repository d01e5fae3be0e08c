package com.seldador.sensor.providers

import com.seldador.sensor.SensorEvent

/**
 * DNS query-name provider. Polls the user-level DNS client cache; ETW's DNS-Client provider
 * (admin) sees live per-query names with their process.
 */
class DnsProvider : ScriptTapProvider(
    scriptResource = "/dns-provider.ps1",
    name = "windows-dns (Get-DnsClientCache poll)",
    privilege = Privilege.USER,
    statusNote = "user-level DNS cache poll; ETW DNS-Client (admin) sees live per-query names with their process",
) {
    override fun parse(line: String): SensorEvent? = parseLine(line)

    /** `[epochMillis, queryName]` → [SensorEvent.DnsQuery]. */
    internal fun parseLine(line: String): SensorEvent.DnsQuery? {
        val f = line.split('\t')
        // Lines with fewer than two tab-separated fields are dropped, and any extra fields are
        // ignored.
        if (f.size < 2) return null
        // A line whose timestamp does not parse is dropped.
        val at = f[0].toLongOrNull() ?: return null
        val name = f[1]
        if (name.isBlank()) return null
        // The cache poll carries no process, so pid is -1 and image is empty.
        return SensorEvent.DnsQuery(at = at, pid = -1, image = "", queryName = name)
    }
}
