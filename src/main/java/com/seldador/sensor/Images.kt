package com.seldador.sensor

/**
 * Well-known, lowercase process image names the rules key off.
 */
object Images {
    /**
     * Entries must be lowercase file names, because lookups compare against basename().
     */
    val OFFICE = setOf(
        "winword.exe", "excel.exe", "powerpnt.exe", "outlook.exe",
        "msaccess.exe", "mspub.exe", "onenote.exe"
    )

    /** Shells, script hosts, and LOLBins. */
    val SHELLS_AND_LOLBINS = setOf(
        "cmd.exe", "powershell.exe", "pwsh.exe",
        "wscript.exe", "cscript.exe", "mshta.exe", "rundll32.exe", "regsvr32.exe",
        "installutil.exe", "certutil.exe", "bitsadmin.exe",
        "bash.exe", "curl.exe"
    )

    /** The Windows local security authority process. */
    const val LSASS = "lsass.exe"

    /** The file name part of an image path, lowercased. */
    fun basename(image: String): String =
        image.lowercase().substringAfterLast('\\').substringAfterLast('/')

    /**
     * Both backslash and slash separators are stripped and case is ignored, so
     * C:\Windows\System32\CMD.EXE counts as cmd.exe.
     */
    fun isOffice(image: String) = basename(image) in OFFICE
    fun isShellOrLolbin(image: String) = basename(image) in SHELLS_AND_LOLBINS
    fun isLsass(image: String) = basename(image) == LSASS
}
