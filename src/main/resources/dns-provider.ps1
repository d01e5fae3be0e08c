# DNS tap (USER tier): polls Get-DnsClientCache about once a second and prints each name not seen
# before as one TAB-separated line: epochMillis, name.
$ErrorActionPreference = 'SilentlyContinue'
$principal = [Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent()
$elevated = $principal.IsInRole([Security.Principal.WindowsBuiltinRole]::Administrator)
[Console]::Out.WriteLine('#elevated=' + "$elevated".ToLower())
[Console]::Out.Flush()

$seen = @{}
while ($true) {
    foreach ($entry in @(Get-DnsClientCache)) {
        $name = "$($entry.Entry)" -replace "`t", ' '
        if ($name -eq '' -or $seen.ContainsKey($name)) { continue }
        $seen[$name] = $true
        $ts = [DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds()
        [Console]::Out.WriteLine("$ts`t$name")
        [Console]::Out.Flush()
    }
    Start-Sleep -Seconds 1
}
