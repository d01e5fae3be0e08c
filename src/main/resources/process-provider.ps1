# Process-start tap (USER tier): polls Win32_Process about once a second. The first poll only
# records what already runs; each later process not seen before prints one TAB-separated line:
# epochMillis, pid, ppid, parent image, image, command line.
$ErrorActionPreference = 'SilentlyContinue'
$principal = [Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()
$elevated = $principal.IsInRole([Security.Principal.WindowsBuiltinRole]::Administrator)
[Console]::Out.WriteLine('#elevated=' + "$elevated".ToLower())
[Console]::Out.Flush()

function Field($value) { if ($null -eq $value) { '' } else { "$value" -replace "`t", ' ' } }

$seen = $null
while ($true) {
    $procs = @(Get-CimInstance Win32_Process)
    $byId = @{}
    foreach ($p in $procs) { $byId[$p.ProcessId] = $p }
    $current = @{}
    foreach ($p in $procs) {
        # Pid and creation time together, so a reused pid counts as a new process.
        $key = "$($p.ProcessId)|$($p.CreationDate)"
        $current[$key] = $true
        if ($null -eq $seen -or $seen.ContainsKey($key)) { continue }
        $parent = $byId[$p.ParentProcessId]
        $ts = [DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds()
        $fields = $ts, $p.ProcessId, $p.ParentProcessId, (Field $parent.ExecutablePath),
            (Field $p.ExecutablePath), (Field $p.CommandLine)
        [Console]::Out.WriteLine($fields -join "`t")
        [Console]::Out.Flush()
    }
    $seen = $current
    Start-Sleep -Seconds 1
}
