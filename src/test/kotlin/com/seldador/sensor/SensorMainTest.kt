/*
 * Exercises the sensor's main() in-process by setting system properties, capturing standard output
 * and counting matching lines. A single 2 s watch over a shared feed is captured once before all
 * tests and checked by the first two tests. Other tests rewrite the feed first and rerun main().
 * The last test starts the sensor as a separate JVM without a time limit and ends it from outside.
 */
package com.seldador.sensor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.TimeUnit

/** The sensor as a user starts it: `main()` with the taps streaming the stand-in's feed. */
class SensorMainTest {

    companion object {
        /**
         * Output of the 2 s watch run, set in watchAFeed before any test reads it.
         */
        private lateinit var watch: String

        /** Runs `main()` for [seconds] with the given system properties and returns what it printed. */
        fun runMain(seconds: Int, demo: Boolean = false): String {
            val out = ByteArrayOutputStream()
            val stdout = System.out
            // Auto-flush is on, so every println reaches the buffer before main() returns.
            System.setOut(PrintStream(out, true))
            System.setProperty("seldador.sensor.seconds", seconds.toString())
            System.setProperty("seldador.sensor.demo", demo.toString())
            try {
                main()
            } finally {
                System.setOut(stdout)
                System.clearProperty("seldador.sensor.seconds")
                System.clearProperty("seldador.sensor.demo")
            }
            return out.toString()
        }

        @BeforeAll
        @JvmStatic
        fun watchAFeed() {
            // The feed holds one Word-to-cmd start, five connects 2_000 ms apart, and two DNS
            // names. Only the second name has a 45-character label.
            StubFeed.write(
                process = listOf("1765800000000\t4194600\t4194599\tC:\\Office\\WINWORD.EXE\tC:\\Windows\\System32\\cmd.exe\tcmd /c x"),
                network = (0 until 5).map { "${1765800002000 + it * 2_000}\t4194610\tC:\\u.exe\t203.0.113.7\t443\tTCP" },
                dns = listOf("1765800001000\twww.example.org", "1765800003000\t${"q".repeat(45)}.example.net"),
            )
            watch = runMain(seconds = 2)
        }

        /**
         * `id -u` prints 0 only for root.
         */
        private fun rootUser() = ProcessBuilder("id", "-u").start().inputStream.bufferedReader().readText().trim() == "0"
    }

    /**
     * Counts lines containing the text, not total occurrences.
     */
    private fun String.count(text: String) = lines().count { text in it }

    @Test
    fun `a timed watch prints the banner, each tap event and the alerts, then stops`() {
        assertEquals(3, watch.count("  provider         : "))
        // These counts match the feed: one process line, five connects and two DNS names.
        assertEquals(listOf(1, 5, 2), listOf("observed  proc", "observed  net", "observed  dns").map { watch.count(it) })
        // Five evenly spaced connects still give exactly one C2 alert, and only the long DNS name
        // alerts.
        assertEquals(listOf(1, 1, 1), listOf("ALERT  DYN-OFFICE-001", "ALERT  DYN-C2-001", "ALERT  DYN-DNS-001").map { watch.count(it) })
        assertEquals("Sensor stopped.", watch.trim().lines().last())
    }

    @Test
    fun `elevation picks the process tap`() {
        if (rootUser()) {
            assertTrue("windows-process (Win32_ProcessStartTrace / ETW)  [needs ADMIN]" in watch)
            assertEquals(0, watch.count("note             : not elevated"))
        } else {
            assertTrue("windows-process (Win32_Process poll)  [needs USER]" in watch)
            assertEquals(1, watch.count("note             : not elevated"))
        }
    }

    @Test
    fun `the demo alerts once for each of its four rules`() {
        // Writes empty feeds so that every alert comes from the demo itself.
        StubFeed.write()
        val demo = runMain(seconds = 1, demo = true)
        for (rule in listOf("DYN-OFFICE-001", "DYN-AI-001", "DYN-DNS-001", "DYN-C2-001")) {
            assertEquals(1, demo.count("[DEMO] ALERT  $rule "), rule)
        }
        assertEquals(4, demo.count("ALERT  "))
        // Demo detections are never handed to the Enforcer.
        assertEquals(0, EnforcementOutcome.values().sumOf { demo.count("  $it  ") })
    }

    @Test
    fun `a live detection stops its target process`() {
        val target = ProcessBuilder("sleep", "60").start()
        // An Excel parent starting cmd triggers the kill rule against the sleeping process's pid.
        StubFeed.write(process = listOf("1765800000000\t${target.pid()}\t1\tEXCEL.EXE\tC:\\Windows\\System32\\cmd.exe\tcmd"))
        val out = runMain(seconds = 1)
        // waitFor returns true only if the process exited within 5 s.
        assertTrue(target.waitFor(5, TimeUnit.SECONDS))
        assertTrue("STOPPED  stopped process ${target.pid()}" in out, out)
    }

    @Test
    fun `an untimed watch runs until ended, and the shutdown hook stops the taps`() {
        StubFeed.write(dns = listOf("1765800000000\twww.example.org"))
        // The classpath is built from where the sensor classes and the Kotlin standard library
        // were loaded.
        val classpath = listOf(SensorEvent::class.java, Unit::class.java)
            .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // No seconds property is set, so this sensor runs until it is ended.
        val sensor = ProcessBuilder(java, "-cp", classpath, "com.seldador.sensor.SensorMainKt").redirectErrorStream(true).start()
        val output = sensor.inputStream.bufferedReader()
        // The DNS tap starts last, so its first event means all three taps run.
        while (output.readLine()?.contains("observed  dns") == false) continue
        // The list of taps is taken while the sensor runs, so they can still be checked after it
        // exits.
        val taps = sensor.descendants().toList()
        assertEquals(3, taps.count { it.isAlive })
        assertTrue(sensor.isAlive)
        // destroy() asks for normal termination, which lets the JVM run its shutdown hooks.
        sensor.destroy()
        assertTrue(sensor.waitFor(10, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 5_000
        // Polls every 50 ms for up to 5 s, giving the taps time to exit after the sensor does.
        while (taps.any { it.isAlive } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(0, taps.count { it.isAlive })
    }
}
