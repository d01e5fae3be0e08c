/*
 * Reports whether the process holds Administrator rights by running the system-root PowerShell
 * against WindowsPrincipal. Every failure path gives false: no PowerShell found, a timeout, an
 * exception, or any output other than True.
 */
package com.seldador.sensor

import java.util.concurrent.TimeUnit

/** Checks whether the current token is in the Administrator role via WindowsPrincipal. */
object WindowsElevation {
    fun isAdmin(): Boolean {
        return try {
            val powershell = TrustedPowerShell.path() ?: return false
            val process = ProcessBuilder(
                powershell, "-NoProfile", "-Command",
                "([Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent())" +
                    ".IsInRole([Security.Principal.WindowsBuiltinRole]::Administrator)",
            ).redirectErrorStream(true).start()
            // A child that hangs past five seconds is killed and counted as not elevated.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return false
            }
            process.inputStream.bufferedReader().readText().trim().equals("True", ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }
}
