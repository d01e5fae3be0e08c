/*
 * Writes one TSV file per tap into the directory named by POWERSHELL_STUB_FEED, replacing any
 * earlier feed.
 */
package com.seldador.sensor

import java.io.File

/** Writes the feed files that the Windows PowerShell stand-in streams as the taps' output. */
object StubFeed {
    /**
     * If the variable is unset, File(null) throws NullPointerException when the object
     * initializes.
     */
    private val dir = File(System.getenv("POWERSHELL_STUB_FEED"))

    /** Each argument is the whole feed of that tap, one TAB-separated line per event. */
    fun write(process: List<String> = emptyList(), network: List<String> = emptyList(), dns: List<String> = emptyList()) {
        dir.mkdirs()
        for ((tap, lines) in listOf("process" to process, "network" to network, "dns" to dns)) {
            // Each line ends with a newline, and an empty list leaves an empty file.
            File(dir, "$tap.tsv").writeText(lines.joinToString("") { "$it\n" })
        }
    }
}
