package com.seldador.sensor.providers

import com.seldador.sensor.Actor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The error paths of the three tap parsers. */
class TapParserTest {

    @Test
    fun `process lines need five fields, a timestamp and a pid`() {
        val p = WindowsProcessProvider.poll()
        assertNull(p.parseLine("1\t2\t3\tparent.exe"))
        assertNull(p.parseLine("soon\t2\t3\tparent.exe\tchild.exe"))
        assertNull(p.parseLine("1\tx\t3\tparent.exe\tchild.exe"))
        val e = p.parseLine("1\t2\tnone\t\tC:\\Tools\\LM Studio.exe")!!
        assertEquals(-1L to "", e.parentPid to e.commandLine)
        assertEquals(Actor.AI_AGENT, e.actor)
    }

    @Test
    fun `network lines keep a bad pid as -1 and drop a bad port`() {
        val n = NetworkProvider()
        assertNull(n.parseLine("1\t2\tx.exe\t203.0.113.7"))
        assertNull(n.parseLine("later\t2\tx.exe\t203.0.113.7\t443"))
        assertNull(n.parseLine("1\t2\tx.exe\t203.0.113.7\thttps"))
        val e = n.parseLine("1\t?\tx.exe\t203.0.113.7\t443")!!
        assertEquals(Triple(-1L, 443, "TCP"), Triple(e.pid, e.remotePort, e.protocol))
    }

    @Test
    fun `dns lines need a timestamp and a name`() {
        val d = DnsProvider()
        assertNull(d.parseLine("1"))
        assertNull(d.parseLine("x\texample.org"))
        assertNull(d.parseLine("1\t "))
        assertEquals("example.org", d.parseLine("1\texample.org\textra")!!.queryName)
    }
}
