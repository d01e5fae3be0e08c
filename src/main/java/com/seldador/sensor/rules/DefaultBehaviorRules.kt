/*
 * Seven detection rules, each a singleton BehaviorRule that looks at one SensorEvent and returns
 * either an empty list or a list with one Detection built by det. Each onEvent first narrows the
 * event to the subtype it cares about and returns early on anything else, so every rule can safely
 * receive every event. OfficeSpawnsShell, LsassHandleTheft and DnsTunneling decide from the single
 * event alone. The other rules also read the RollingWindow: within(at, millis) for recent events,
 * latestProcessStart(pid) to find a parent's actor, and snapshot() for everything the window
 * holds. ALL gathers the seven rules into one list in a fixed order.
 */
package com.seldador.sensor.rules

import com.seldador.core.model.Category
import com.seldador.core.model.Severity
import com.seldador.sensor.BehaviorRule
import com.seldador.sensor.Detection
import com.seldador.sensor.FileOp
import com.seldador.sensor.Images
import com.seldador.sensor.Response
import com.seldador.sensor.RollingWindow
import com.seldador.sensor.SensorEvent

/**
 * The built-in behaviour rules. Each one looks at a sensor event, together with
 * the recent events in the rolling window, and reports a detection when the
 * sequence matches a known-dangerous pattern.
 */
object DefaultBehaviorRules {

    // ---------------- DEVICE_INTEGRITY ----------------

    /** An Office document launching a shell: macro / exploit execution. */
    val OfficeSpawnsShell = object : BehaviorRule {
        // The id string is passed as the first argument to det, so it is what ties each detection
        // back to this rule.
        override val id = "DYN-OFFICE-001"
        override val category = Category.DEVICE_INTEGRITY

        // Uses only the event itself and never reads the window. Both conditions must hold: the
        // parent image is an Office program and the child is a shell or living-off-the-land
        // binary. A shell started by anything else, or an Office child that is not a shell,
        // returns nothing.
        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            if (e !is SensorEvent.ProcessStart) return emptyList()
            if (!Images.isOffice(e.parentImage) || !Images.isShellOrLolbin(e.image)) return emptyList()
            return listOf(
                det(
                    id, category, Severity.HIGH,
                    title = "An Office document just launched \"${Images.basename(e.image)}\"",
                    plain = "${Images.basename(e.parentImage)} started ${Images.basename(e.image)} (${e.commandLine}). " +
                        "A document spawning a shell or scripting host is how a malicious attachment runs its payload; " +
                        "it is almost never something an ordinary document needs to do.",
                    recovery = "Close the document. If you did not expect it to run anything, treat the file as " +
                        "malicious and the account as exposed until checked.",
                    evidenceRef = "pid:${e.pid}",
                    response = Response.KILL,
                    evidence = mapOf("parent" to e.parentImage, "child" to e.image, "commandLine" to e.commandLine),
                    pid = e.pid,
                ),
            )
        }
    }

    // ---------------- ACCOUNT_SECURITY ----------------

    /** A process other than the OS opening a handle to lsass: credential theft. */
    val LsassHandleTheft = object : BehaviorRule {
        override val id = "DYN-CRED-001"
        override val category = Category.ACCOUNT_SECURITY

        // Fires only for a HandleOpen whose target is lsass and whose opener's basename is not in
        // LSASS_LEGITIMATE_READERS. The response is SUSPEND rather than KILL.
        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            if (e !is SensorEvent.HandleOpen) return emptyList()
            if (!Images.isLsass(e.targetImage)) return emptyList()
            // A small set of legitimate Windows components does read lsass.
            if (Images.basename(e.image) in LSASS_LEGITIMATE_READERS) return emptyList()
            return listOf(
                det(
                    id, category, Severity.CRITICAL,
                    title = "\"${Images.basename(e.image)}\" opened the process that holds your passwords",
                    plain = "${Images.basename(e.image)} requested ${e.access.ifBlank { "access" }} to lsass, the " +
                        "process that keeps signed-in credentials in memory. Outside a handful of Windows " +
                        "components, that is what credential-stealing tools do.",
                    recovery = "Suspend the process and investigate it. Assume passwords and tokens used on this " +
                        "machine may have been read; rotate them.",
                    evidenceRef = "pid:${e.pid}",
                    response = Response.SUSPEND,
                    evidence = mapOf("process" to e.image, "target" to e.targetImage, "access" to e.access),
                    pid = e.pid,
                ),
            )
        }
    }

    // ---------------- DEVICE_INTEGRITY (ransomware) ----------------

    /** A burst of encryption-shaped writes, or deletion of shadow copies. */
    val RansomwareMassWrite = object : BehaviorRule {
        override val id = "DYN-RANSOM-001"
        override val category = Category.DEVICE_INTEGRITY
        // The 5,000 ms window is also shown to the user as "5 seconds" through the division by
        // 1000, so changing it changes the message.
        private val burstWindowMillis = 5_000L
        // The count must reach this threshold: 11 matching writes returns nothing, and 12 produces
        // a detection.
        private val burstThreshold = 12

        // There are two independent triggers. A ShadowCopyDeletion is reported at once, whatever
        // else is in the window. A FileModify is reported only after the burst count below.
        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            // Shadow-copy deletion is a near-certain precursor on Windows: ransomware
            // removes the OS's own rollback before it starts encrypting.
            if (e is SensorEvent.ShadowCopyDeletion) {
                return listOf(
                    det(
                        id, category, Severity.CRITICAL,
                        title = "\"${Images.basename(e.image)}\" is deleting your backups",
                        plain = "${Images.basename(e.image)} deleted volume shadow copies (${e.commandLine}). " +
                            "This removes Windows' own ability to roll files back, and it is one of the last steps " +
                            "before ransomware encrypts.",
                        recovery = "Kill the process now and disconnect the machine from any shared storage.",
                        evidenceRef = "pid:${e.pid}",
                        response = Response.KILL,
                        evidence = mapOf("process" to e.image, "commandLine" to e.commandLine),
                        pid = e.pid,
                    ),
                )
            }

            // Every event type other than ShadowCopyDeletion and FileModify stops here.
            if (e !is SensorEvent.FileModify) return emptyList()
            // A write counts as encryption-shaped if it is high-entropy or its op is
            // ENCRYPT_SUSPECTED; either one is enough, and an ordinary write never starts a count.
            if (!e.highEntropy && e.op != FileOp.ENCRYPT_SUSPECTED) return emptyList()

            // Counts the window's events from the last 5 seconds before e.at that are
            // encryption-shaped writes by the same pid. Writes by other processes never add to
            // this count. After the threshold is reached, each further qualifying write that keeps
            // the count at 12 or more produces another detection.
            val burst = w.within(e.at, burstWindowMillis)
                .count {
                    it is SensorEvent.FileModify &&
                        it.pid == e.pid &&
                        (it.highEntropy || it.op == FileOp.ENCRYPT_SUSPECTED)
                }
            if (burst < burstThreshold) return emptyList()

            return listOf(
                det(
                    id, category, Severity.CRITICAL,
                    title = "\"${Images.basename(e.image)}\" is rewriting many files at once",
                    plain = "${Images.basename(e.image)} rewrote $burst files with encryption-shaped content in the " +
                        "last ${burstWindowMillis / 1000} seconds. That pattern is ransomware encrypting your data.",
                    recovery = "Kill the process now and disconnect from shared storage. Recover affected files " +
                        "from a backup made before this started.",
                    evidenceRef = "pid:${e.pid}",
                    response = Response.KILL,
                    evidence = mapOf("process" to e.image, "encryptedInWindow" to burst.toString()),
                    pid = e.pid,
                ),
            )
        }
    }

    // ---------------- APP_HYGIENE (AI agents) ----------------

    /** A local AI agent launching a shell or scripting host as a child. */
    val AgentSpawnsShell = object : BehaviorRule {
        override val id = "DYN-AI-001"
        override val category = Category.APP_HYGIENE

        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            if (e !is SensorEvent.ProcessStart) return emptyList()
            if (!Images.isShellOrLolbin(e.image)) return emptyList()
            // Attribute by the parent's actor, falling back to this process's own.
            // Flag when the parent is an agent.
            val parentActor = w.latestProcessStart(e.parentPid)?.actor ?: e.actor
            // A shell is flagged only when the resolved actor is in AGENT_ACTORS; shells started
            // by any other actor return nothing.
            if (parentActor !in AGENT_ACTORS) return emptyList()

            return listOf(
                det(
                    id, category, Severity.HIGH,
                    title = "An AI assistant just started \"${Images.basename(e.image)}\"",
                    plain = "A process acting as the local AI layer spawned ${Images.basename(e.image)} " +
                        "(${e.commandLine}). An assistant running a shell means it is executing commands as you — " +
                        "expected if you asked it to, and exactly what an injected instruction in content it read " +
                        "would also do.",
                    recovery = "If you did not ask for this, suspend it and review what the assistant was reading. " +
                        "Consider removing the tool that grants command execution.",
                    evidenceRef = "pid:${e.pid}",
                    response = Response.SUSPEND,
                    evidence = mapOf("child" to e.image, "commandLine" to e.commandLine, "parentActor" to parentActor.name),
                    pid = e.pid,
                ),
            )
        }
    }

    /**
     * An indirect prompt-injection looks like: the agent ingests outside content
     * and then acts. Not every AI writing code is hostile — that is its job — so
     * this alerts rather than kills, and says plainly what ordering it saw.
     */
    val AgentActsAfterIntake = object : BehaviorRule {
        override val id = "DYN-AI-003"
        override val category = Category.APP_HYGIENE
        // The reaction must fall within 10 seconds of the intake, and the message reports this as
        // "10 seconds".
        private val reactWindowMillis = 10_000L

        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            // Trigger on the agent's reaction: a file write or process start by an
            // agent process shortly after it ingested content.
            val actorHere = when (e) {
                is SensorEvent.FileModify -> e.actor
                is SensorEvent.ProcessStart -> w.latestProcessStart(e.parentPid)?.actor ?: e.actor
                else -> return emptyList()
            }
            // Only actions by agent actors go on to the intake search below.
            if (actorHere !in AGENT_ACTORS) return emptyList()

            // Takes the last ContentIntake in the list that within returns. That intake must be
            // from the same pid, or from any agent actor, so reading by one agent process and
            // acting by another still match. If there is no such intake in the 10 seconds, nothing
            // is reported. A shell started under an agent can therefore be reported by both this
            // rule and AgentSpawnsShell.
            val recentIntake = w.within(e.at, reactWindowMillis)
                .filterIsInstance<SensorEvent.ContentIntake>()
                .lastOrNull { it.pid == e.pid || it.actor in AGENT_ACTORS }
                ?: return emptyList()

            // The wording of the action depends on the event type, and the same string is stored
            // as evidence.
            val action = when (e) {
                is SensorEvent.FileModify -> "wrote ${e.path}"
                is SensorEvent.ProcessStart -> "started ${Images.basename(e.image)}"
                else -> "acted"
            }
            return listOf(
                det(
                    id, category, Severity.MEDIUM,
                    title = "An AI assistant acted right after reading outside content",
                    plain = "The assistant read content from ${recentIntake.source}, then $action within " +
                        "${reactWindowMillis / 1000} seconds. That ordering — read outside content, then act — is " +
                        "what an indirect prompt injection looks like: instructions hidden in the content steering " +
                        "the tools the assistant can use.",
                    recovery = "Check what was read and whether the action was one you intended. If not, treat the " +
                        "source as hostile and separate the assistant's reading tools from its acting tools.",
                    evidenceRef = "pid:${e.pid}",
                    response = Response.ALERT,
                    evidence = mapOf("source" to recentIntake.source, "action" to action),
                    pid = e.pid,
                ),
            )
        }
    }

    // ---------------- NETWORK ----------------

    /** A process making a near-identical series of connections at a steady rhythm. */
    val BeaconingC2 = object : BehaviorRule {
        override val id = "DYN-C2-001"
        override val category = Category.NETWORK
        // Four connections to the same destination are the minimum, which means at least three
        // gaps between them.
        private val minBeacons = 4
        // Jitter is the spread between the largest and smallest gap divided by the mean gap, and
        // it must not exceed 0.5.
        private val maxJitterRatio = 0.5 // max-min interval spread at most 50% of the mean

        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            if (e !is SensorEvent.NetworkConnect) return emptyList()
            // Searches the whole window, not a time slice. Only connections from the same pid to
            // the same address and port are grouped, so the same program calling two ports forms
            // two separate series.
            val same = w.snapshot()
                .filterIsInstance<SensorEvent.NetworkConnect>()
                .filter { it.pid == e.pid && it.remoteAddress == e.remoteAddress && it.remotePort == e.remotePort }
            if (same.size < minBeacons) return emptyList()

            val times = same.map { it.at }.sorted()
            // Gaps are taken between sorted timestamps, and zero gaps from identical timestamps
            // are dropped. Because of this, same.size can exceed the interval count plus one.
            val intervals = times.zipWithNext { a, b -> b - a }.filter { it > 0 }
            if (intervals.size < minBeacons - 1) return emptyList()
            val mean = intervals.average()
            if (mean <= 0) return emptyList()
            // Both !! calls are non-null because at least three intervals passed the check above.
            // Example: gaps of 60000, 61000 and 59000 ms give a mean of 60000 and a jitter of
            // 2000/60000, about 0.03, so the rule fires and reports "about every 60s". Gaps of
            // 10000, 30000 and 20000 ms give a jitter of 20000/20000 = 1.0, so they are rejected.
            val jitter = (intervals.maxOrNull()!! - intervals.minOrNull()!!) / mean
            if (jitter > maxJitterRatio) return emptyList()

            // The destination string serves as the title, the message and part of evidenceRef, so
            // repeats of the same beacon share one reference.
            val dest = "${e.remoteAddress}:${e.remotePort}"
            return listOf(
                det(
                    id, category, Severity.MEDIUM,
                    title = "\"${Images.basename(e.image)}\" is calling $dest on a regular beat",
                    plain = "${Images.basename(e.image)} has connected to $dest ${same.size} times at a roughly " +
                        "regular interval (about every ${(mean / 1000).toLong()}s). Steady, evenly spaced callbacks " +
                        "from one process are how a C2 beacon checks in. This flags the pattern; it cannot say the " +
                        "destination is malicious — that needs an imported threat-intel bundle, not a network call.",
                    recovery = "Check what ${Images.basename(e.image)} is and whether it should be talking to $dest " +
                        "on a timer. If you do not recognise it, cut its network access and investigate.",
                    evidenceRef = "beacon:${e.pid}:$dest",
                    response = Response.ALERT,
                    evidence = mapOf(
                        "process" to e.image, "remote" to dest,
                        "connections" to same.size.toString(), "meanIntervalMs" to mean.toLong().toString(),
                    ),
                    pid = e.pid,
                ),
            )
        }
    }

    // ---------------- NETWORK (DNS tunneling) ----------------

    /**
     * Unusually long names or labels that suggest DNS tunneling, where data is
     * smuggled out inside subdomain lookups. This only alerts.
     */
    val DnsTunneling = object : BehaviorRule {
        override val id = "DYN-DNS-001"
        override val category = Category.NETWORK

        // Tunneling appears as very long names and/or very long individual labels
        // (the carrier for encoded data). Either alone is suspicious enough.
        private val maxNormalTotal = 100
        // A name is flagged if its total length is 100 or more, or if any single label is 40 or
        // more. Example: "a.example.com" (13 characters, longest label 7) passes quietly, while a
        // 60-character name holding a 45-character label fires on the label alone.
        private val maxNormalLabel = 40

        override fun onEvent(e: SensorEvent, w: RollingWindow): List<Detection> {
            if (e !is SensorEvent.DnsQuery) return emptyList()
            // Removing trailing dots makes "host.com." and "host.com" measure the same. A query of
            // only "." becomes empty and is ignored.
            val name = e.queryName.trimEnd('.')
            if (name.isEmpty()) return emptyList()
            val longestLabel = name.split('.').maxOfOrNull { it.length } ?: 0
            if (name.length < maxNormalTotal && longestLabel < maxNormalLabel) return emptyList()

            // The name is cut to different lengths for different uses: 60 characters plus "..." in
            // the message, 80 in evidenceRef, and 120 in the evidence map. The reported length is
            // always the full one. No pid is passed to det here, unlike in the other rules.
            val shown = if (name.length > 60) name.take(60) + "..." else name
            return listOf(
                det(
                    id, category, Severity.MEDIUM,
                    title = "An unusually long DNS name was looked up",
                    plain = "The name \"$shown\" is ${name.length} characters, with a $longestLabel-character " +
                        "label. Names shaped like this are how data is smuggled out over DNS — each lookup carries " +
                        "encoded bytes in the subdomain. Some content networks use long names too, so treat this as " +
                        "worth checking rather than proof.",
                    recovery = "If you do not recognise the domain, find which process resolved it and treat it as " +
                        "possible data exfiltration over DNS.",
                    evidenceRef = "dns:${name.take(80)}",
                    response = Response.ALERT,
                    evidence = mapOf(
                        "name" to name.take(120),
                        "length" to name.length.toString(),
                        "longestLabel" to longestLabel.toString(),
                    ),
                ),
            )
        }
    }

    /**
     * Holds each rule defined above exactly once, in the order they appear in this object.
     */
    val ALL: List<BehaviorRule> = listOf(
        OfficeSpawnsShell,
        LsassHandleTheft,
        RansomwareMassWrite,
        AgentSpawnsShell,
        AgentActsAfterIntake,
        BeaconingC2,
        DnsTunneling,
    )
}
