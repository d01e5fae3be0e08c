package com.seldador.sensor

/** The language/host a script ran under. */
enum class ScriptEngine { POWERSHELL, VBA, JS, DOTNET, OTHER }
