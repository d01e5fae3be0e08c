# Network tap (USER tier): polls Get-NetTCPConnection -State Established about once a second and
# prints each connection not seen before as one TAB-separated line: epochMillis, pid, image of the
# owning process, remote address, remote port, TCP.
$ErrorActionPreference = 'SilentlyContinue'
$principal = [Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()
$elevated = $principal.IsInRole([Security.Principal.WindowsBuiltinRole]::Administrator)
[Console]::Out.WriteLine('#elevated=' + "$elevated".ToLower())
[Console]::Out.Flush()

function Field($value) { if ($null -eq $value) { '' } else { "$value" -replace "`t", ' ' } }

$seen = @{}
while ($true) {
    $current = @{}
    foreach ($c in @(Get-NetTCPConnection -State Established)) {
        $key = "$($c.OwningProcess)|$($c.LocalPort)|$($c.RemoteAddress)|$($c.RemotePort)"
        $current[$key] = $true
        if ($seen.ContainsKey($key)) { continue }
        $image = (Get-Process -Id $c.OwningProcess).Path
        $ts = [DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds()
        $fields = $ts, $c.OwningProcess, (Field $image), $c.RemoteAddress, $c.RemotePort, 'TCP'
        [Console]::Out.WriteLine($fields -join "`t")
        [Console]::Out.Flush()
    }
    $seen = $current
    Start-Sleep -Seconds 1
}
