package com.seldador.sensor

import java.io.File

/** Locates Windows PowerShell under the system root instead of searching PATH. */
object TrustedPowerShell {
    fun path(): String? {
        // windir is the fallback when SystemRoot is unset. A null result means no path, and the
        // caller treats that as not elevated.
        val systemRoot = System.getenv("SystemRoot") ?: System.getenv("windir") ?: return null
        // System32 is checked first, and SysWOW64 only if the first is missing.
        return listOf(
            "System32\\WindowsPowerShell\\v1.0\\powershell.exe",
            "SysWOW64\\WindowsPowerShell\\v1.0\\powershell.exe",
        ).map { File(systemRoot, it) }
            .firstOrNull(File::isFile)
            ?.absolutePath
    }
}
