#!/usr/bin/env bash
# Starts the local servers that runs and tests use in place of the box: Debian's smbd with the
# share of smb.conf (user admin, password admin). Safe to run again: a running server is kept.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
base=/tmp/sharebox-smb
mkdir -p "$base/state" "$base/share"
chmod 777 "$base/share"
id admin >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin admin
if ! pdbedit -s "$here/smb.conf" -L 2>/dev/null | grep -q '^admin:'; then
	printf 'admin\nadmin\n' | smbpasswd -c "$here/smb.conf" -s -a admin >/dev/null
fi
if ! { [ -f "$base/state/smbd.pid" ] && kill -0 "$(cat "$base/state/smbd.pid")" 2>/dev/null; }; then
	smbd -D -s "$here/smb.conf"
fi
for i in $(seq 50); do
	(exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && exit 0
	sleep 0.2
done
echo "smbd did not start; see $base/state/log.smbd" >&2
exit 1
