/*
 * Starts each of the three tap providers against the feed files, takes the first event each one
 * emits and compares it with the expected SensorEvent. It also calls parseLine directly with
 * malformed lines to pin down which fields must parse and which fall back to defaults.
 */
package com.seldador.sensor.providers

import com.seldador.sensor.Actor
import com.seldador.sensor.SensorEvent
import com.seldador.sensor.StubFeed
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The three taps as the sensor starts them, through the PowerShell stand-in, and their parsers' error paths. */
class TapProvidersTest {

    /**
     * Queues events from the provider's callback and waits up to 10 s for the first one, returning
     * null on timeout. It always stops the provider afterwards.
     */
    private fun firstEvent(provider: ScriptTapProvider): SensorEvent? {
        val events = LinkedBlockingQueue<SensorEvent>()
        provider.start { events.put(it) }
        try {
            return events.poll(10, TimeUnit.SECONDS)
        } finally {
            provider.stop()
        }
    }

    @Test
    fun `the process tap emits process starts and attributes agent launchers`() {
        // Fields are time, pid, parent pid, parent image, image and command line. An Ollama image
        // gets the AI_AGENT actor.
        StubFeed.write(process = listOf("1765800000000\t4194500\t4194499\tC:\\Windows\\explorer.exe\tC:\\Tools\\Ollama.exe\tollama serve"))
        assertEquals(
            SensorEvent.ProcessStart(
                at = 1765800000000, pid = 4194500, image = "C:\\Tools\\Ollama.exe", actor = Actor.AI_AGENT,
                commandLine = "ollama serve", parentPid = 4194499, parentImage = "C:\\Windows\\explorer.exe",
            ),
            firstEvent(WindowsProcessProvider.poll()),
        )
    }

    @Test
    fun `the network tap emits connects`() {
        // Fields are time, pid, image, remote address, port and protocol.
        StubFeed.write(network = listOf("1765800000000\t4194501\tC:\\a.exe\t203.0.113.9\t8443\tTCP"))
        assertEquals(
            SensorEvent.NetworkConnect(at = 1765800000000, pid = 4194501, image = "C:\\a.exe", remoteAddress = "203.0.113.9", remotePort = 8443),
            firstEvent(NetworkProvider()),
        )
    }

    @Test
    fun `the dns tap emits query names`() {
        StubFeed.write(dns = listOf("1765800000000\twww.example.org"))
        // A DNS line carries no process, so pid is -1 and image is empty.
        assertEquals(SensorEvent.DnsQuery(at = 1765800000000, pid = -1, image = "", queryName = "www.example.org"), firstEvent(DnsProvider()))
    }

    @Test
    fun `process lines need five fields, a timestamp and a pid`() {
        val p = WindowsProcessProvider.poll()
        // With four fields, or with a non-numeric timestamp or pid, the line yields null.
        assertNull(p.parseLine("1\t2\t3\tparent.exe"))
        assertNull(p.parseLine("soon\t2\t3\tparent.exe\tchild.exe"))
        assertNull(p.parseLine("1\tx\t3\tparent.exe\tchild.exe"))
        // A non-numeric parent pid becomes -1 and a missing command line becomes empty. An LM
        // Studio image is tagged AI_AGENT even with an empty parent image.
        val e = p.parseLine("1\t2\tnone\t\tC:\\Tools\\LM Studio.exe")!!
        assertEquals(-1L to "", e.parentPid to e.commandLine)
        assertEquals(Actor.AI_AGENT, e.actor)
    }

    @Test
    fun `network lines keep a bad pid as -1 and drop a bad port`() {
        val n = NetworkProvider()
        // Four fields, a non-numeric timestamp or a non-numeric port each yield null.
        assertNull(n.parseLine("1\t2\tx.exe\t203.0.113.7"))
        assertNull(n.parseLine("later\t2\tx.exe\t203.0.113.7\t443"))
        assertNull(n.parseLine("1\t2\tx.exe\t203.0.113.7\thttps"))
        // A non-numeric pid falls back to -1, and a missing protocol defaults to TCP.
        val e = n.parseLine("1\t?\tx.exe\t203.0.113.7\t443")!!
        assertEquals(Triple(-1L, 443, "TCP"), Triple(e.pid, e.remotePort, e.protocol))
    }

    @Test
    fun `dns lines need a timestamp and a name`() {
        val d = DnsProvider()
        // A single field, a bad timestamp or a blank name yield null. Fields after the name are
        // ignored.
        assertNull(d.parseLine("1"))
        assertNull(d.parseLine("x\texample.org"))
        assertNull(d.parseLine("1\t "))
        assertEquals("example.org", d.parseLine("1\texample.org\textra")!!.queryName)
    }
}
