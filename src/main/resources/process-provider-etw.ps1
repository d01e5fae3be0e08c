# Process-start tap (ADMIN tier): subscribes to Win32_ProcessStartTrace (ETW-backed, machine-wide)
# and prints one TAB-separated line per start: epochMillis, pid, ppid, parent image, image,
# command line. Image, command line and parent image come from Win32_Process; when the process is
# already gone the image falls back to the trace's ProcessName and the rest stays empty.
$ErrorActionPreference = 'SilentlyContinue'
$principal = [Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()
$elevated = $principal.IsInRole([Security.Principal.WindowsBuiltinRole]::Administrator)
[Console]::Out.WriteLine('#elevated=' + "$elevated".ToLower())
[Console]::Out.Flush()

function Field($value) { if ($null -eq $value) { '' } else { "$value" -replace "`t", ' ' } }

$source = 'SeldadorProcessStart'
Register-CimIndicationEvent -ClassName Win32_ProcessStartTrace -SourceIdentifier $source | Out-Null
while ($true) {
    $started = Wait-Event -SourceIdentifier $source
    Remove-Event -EventIdentifier $started.EventIdentifier
    $trace = $started.SourceEventArgs.NewEvent
    $ts = [DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds()
    $proc = Get-CimInstance Win32_Process -Filter "ProcessId = $($trace.ProcessID)"
    $parent = Get-CimInstance Win32_Process -Filter "ProcessId = $($trace.ParentProcessID)"
    $image = if ($proc.ExecutablePath) { $proc.ExecutablePath } else { $trace.ProcessName }
    $fields = $ts, $trace.ProcessID, $trace.ParentProcessID, (Field $parent.ExecutablePath),
        (Field $image), (Field $proc.CommandLine)
    [Console]::Out.WriteLine($fields -join "`t")
    [Console]::Out.Flush()
}
