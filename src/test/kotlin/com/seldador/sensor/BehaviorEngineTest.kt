/*
 * Tests the default rules by feeding hand-built events to one engine and checking which rule IDs,
 * responses and target pids come back. Small helpers build event sequences: bursts of high-entropy
 * writes and connects with chosen gaps. The engine keeps state between events, so the order and
 * timestamps inside each test decide the result. That state covers bursts, intake windows, connect
 * spacing and repeat suppression. The last test plays the same kind of events through
 * ReplayProvider to show recorded input detects like live input.
 */
package com.seldador.sensor

import com.seldador.sensor.SensorEvent.ContentIntake
import com.seldador.sensor.SensorEvent.DnsQuery
import com.seldador.sensor.SensorEvent.FileModify
import com.seldador.sensor.SensorEvent.HandleOpen
import com.seldador.sensor.SensorEvent.NetworkConnect
import com.seldador.sensor.SensorEvent.ProcessStart
import com.seldador.sensor.SensorEvent.ShadowCopyDeletion
import com.seldador.sensor.providers.ReplayProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The seven default rules, run through the engine as the sensor builds it. */
class BehaviorEngineTest {

    /**
     * JUnit 5 makes a new test instance for each test method by default, so each test starts with
     * an empty engine and no state carries over from another test.
     */
    private val engine = BehaviorEngine()

    /**
     * Feeds the events to the shared engine in the given order and flattens every detection into
     * its rule ID, so state from earlier events applies to later ones.
     */
    private fun ruleIds(vararg events: SensorEvent) = events.flatMap { engine.observe(it) }.map { it.finding.ruleId }

    /**
     * Writes are 100 ms apart with distinct paths, all high-entropy. For example, from = 10_000
     * and count = 11 gives times 10_000 through 11_000.
     */
    private fun encryptedWrites(pid: Long, count: Int, from: Long = 0) = (0 until count).map {
        FileModify(at = from + it * 100L, pid = pid, image = "locker.exe", path = "C:\\doc$it.docx", op = FileOp.WRITE, highEntropy = true)
    }

    /**
     * runningFold starts at 1_000 and adds each gap, so n gaps give n + 1 connects. For example,
     * [2_000, 2_100, 1_900] gives 1_000, 3_000, 5_100 and 7_000.
     */
    private fun connects(gaps: List<Long>): List<NetworkConnect> =
        gaps.runningFold(1_000L) { at, gap -> at + gap }.map {
            NetworkConnect(at = it, pid = 7, image = "rat.exe", remoteAddress = "203.0.113.7", remotePort = 443)
        }

    @Test
    fun `an Office document starting a shell is killed by the child's pid`() {
        // single() also checks that exactly one detection came back. The full path, mixed case and
        // upper-case parent name still match.
        val d = engine.observe(
            ProcessStart(at = 1, pid = 42, image = "C:\\Windows\\System32\\CMD.EXE", parentPid = 41, parentImage = "WINWORD.EXE"),
        ).single()
        assertEquals("DYN-OFFICE-001", d.finding.ruleId)
        assertEquals(Response.KILL, d.response)
        // The kill targets the new shell's pid 42, not the parent's pid 41.
        assertEquals(42L, d.targetPid)
        // Both halves are needed: a non-shell child of Word and a shell started by Explorer each
        // produce nothing.
        assertEquals(
            emptyList<String>(),
            ruleIds(
                ProcessStart(at = 2, pid = 43, image = "notepad.exe", parentImage = "winword.exe"),
                ProcessStart(at = 3, pid = 44, image = "cmd.exe", parentImage = "explorer.exe"),
            ),
        )
    }

    @Test
    fun `a non-allowlisted lsass reader is suspended, the OS's own readers are not`() {
        // lsass is matched even when given as a full System32 path.
        val d = engine.observe(HandleOpen(at = 1, pid = 50, image = "dumper.exe", targetImage = "C:\\Windows\\System32\\lsass.exe")).single()
        assertEquals("DYN-CRED-001" to Response.SUSPEND, d.finding.ruleId to d.response)
        // A System32 reader of lsass is allowed, and the same unknown image opening any other
        // target does not fire.
        assertEquals(
            emptyList<String>(),
            ruleIds(
                HandleOpen(at = 2, pid = 51, image = "C:\\Windows\\System32\\csrss.exe", targetImage = "lsass.exe"),
                HandleOpen(at = 3, pid = 52, image = "dumper.exe", targetImage = "explorer.exe"),
            ),
        )
    }

    @Test
    fun `ransomware fires on shadow copy deletion or the twelfth encrypted write, not the eleventh`() {
        // Shadow-copy deletion fires on its own, with no preceding writes.
        assertEquals(
            listOf("DYN-RANSOM-001"),
            ruleIds(ShadowCopyDeletion(at = 1, pid = 60, image = "vssadmin.exe", commandLine = "delete shadows /all")),
        )
        // Eleven writes by pid 61, from 10_000 to 11_000, fire nothing yet.
        val eleven = encryptedWrites(pid = 61, count = 11, from = 10_000)
        assertEquals(emptyList<String>(), ruleIds(*eleven.toTypedArray()))
        // Another process's encrypted write does not complete the burst.
        assertEquals(emptyList<String>(), ruleIds(*encryptedWrites(pid = 62, count = 1, from = 11_200).toTypedArray()))
        // The twelfth write by pid 61 comes at 11_300, 1_300 ms after its first. Pid 62's write in
        // between is not counted towards it.
        val d = engine.observe(encryptedWrites(pid = 61, count = 1, from = 11_300).single())
        // The detection targets pid 61, the process doing the writes.
        assertEquals(listOf("DYN-RANSOM-001" to 61L), d.map { it.finding.ruleId to it.targetPid })
    }

    @Test
    fun `an agent's shell child is suspended, another parent's is not`() {
        // Only the first process is tagged AI_AGENT, so only the shell started by pid 70 counts as
        // an agent's child.
        val d = ruleIds(
            ProcessStart(at = 1, pid = 70, image = "ollama.exe", actor = Actor.AI_AGENT),
            ProcessStart(at = 2, pid = 71, image = "cmd.exe", parentPid = 70, parentImage = "ollama.exe"),
            ProcessStart(at = 3, pid = 72, image = "explorer.exe"),
            ProcessStart(at = 4, pid = 73, image = "cmd.exe", parentPid = 72, parentImage = "explorer.exe"),
        )
        // The shell started by Explorer matches no other rule either, so exactly one ID is
        // expected.
        assertEquals(listOf("DYN-AI-001"), d)
    }

    @Test
    fun `an agent acting within 10 s of intake names the source, later it does not fire`() {
        // Content intake by pid 80 at 1_000 opens the window that the write 4 s later falls into.
        engine.observe(ContentIntake(at = 1_000, pid = 80, image = "agent.exe", actor = Actor.MCP_SERVER, source = "https://example.org/page"))
        val d = engine.observe(
            FileModify(at = 5_000, pid = 80, image = "agent.exe", actor = Actor.MCP_SERVER, path = "C:\\notes.txt", op = FileOp.WRITE),
        ).single()
        assertEquals("DYN-AI-003", d.finding.ruleId)
        // The intake's source URL is carried into both the evidence map and the detail text.
        assertEquals("https://example.org/page", d.finding.evidence["source"])
        assertTrue(d.finding.detail.contains("https://example.org/page"))
        // This write comes from a different pid, 81, at 12_000, which is 11 s after the intake.
        assertEquals(
            emptyList<String>(),
            ruleIds(FileModify(at = 12_000, pid = 81, image = "agent.exe", actor = Actor.MCP_SERVER, path = "C:\\b.txt", op = FileOp.WRITE)),
        )
    }

    @Test
    fun `four evenly spaced connects beacon, uneven gaps do not`() {
        // Gaps of 2_000, 2_100 and 1_900 ms give four connects. Only the fourth completes the
        // pattern.
        val even = connects(listOf(2_000, 2_100, 1_900))
        assertEquals(listOf(emptyList(), emptyList(), emptyList(), listOf("DYN-C2-001")), even.map { ruleIds(it) })
        // A fresh engine, so the connects from the even case and their suppression cannot affect
        // this result. Here the connects land at 1_000, 2_000, 3_000 and 8_000.
        val uneven = BehaviorEngine()
        assertEquals(emptyList<Detection>(), connects(listOf(1_000, 1_000, 5_000)).flatMap { uneven.observe(it) })
    }

    @Test
    fun `a 100-character name or a 40-character label is DNS tunneling`() {
        // 25 labels of "abc" with 24 dots make 99 characters, plus ".example" gives 107. The
        // long-label case is a 40-character first label in a 48-character name.
        val longName = (1..25).joinToString(".") { "abc" } + ".example"
        val longLabel = "a".repeat(40) + ".example"
        assertEquals(
            listOf("DYN-DNS-001", "DYN-DNS-001"),
            ruleIds(DnsQuery(at = 1, pid = -1, image = "", queryName = longName), DnsQuery(at = 2, pid = -1, image = "", queryName = longLabel)),
        )
        // 39 + 1 + 39 + 13 = 92 characters, with no label over 39, so it stays under both limits.
        val shortish = "a".repeat(39) + "." + "b".repeat(39) + ".example.org."
        assertEquals(emptyList<String>(), ruleIds(DnsQuery(at = 3, pid = -1, image = "", queryName = shortish)))
    }

    @Test
    fun `a repeat within 60 s of event time is suppressed and fires again after`() {
        // A 45-character label makes the DNS rule fire each time it is not suppressed.
        val name = "x".repeat(45) + ".example"
        val fired = listOf(0L, 30_000L, 60_000L).map { at ->
            engine.observe(DnsQuery(at = at, pid = -1, image = "", queryName = name)).size
        }
        // The repeat at 30_000 is dropped and the one at exactly 60_000 fires. Event time, not
        // wall time, drives the suppression.
        assertEquals(listOf(1, 0, 1), fired)
    }

    @Test
    fun `a replay delivers every event in order and detects as live`() {
        // The short DNS name gives no detection, so only two rule IDs are expected from three
        // events.
        val events = listOf(
            ProcessStart(at = 10, pid = 90, image = "cmd.exe", parentPid = 89, parentImage = "excel.exe"),
            DnsQuery(at = 11, pid = -1, image = "", queryName = "example.org"),
            HandleOpen(at = 12, pid = 91, image = "dumper.exe", targetImage = "lsass.exe"),
        )
        val seen = mutableListOf<SensorEvent>()
        val detections = mutableListOf<Detection>()
        val replay = ReplayProvider(events)
        // The callback records every event and runs it through the engine in the same step.
        replay.start { seen += it; detections += engine.observe(it) }
        assertEquals(events, seen)
        assertEquals(listOf("DYN-OFFICE-001", "DYN-CRED-001"), detections.map { it.finding.ruleId })
        assertEquals("replay of 3 recorded events", replay.status().note)
    }
}
