#!/usr/bin/env bash
# Starts the local servers that runs and tests use in place of the box: Debian's smbd with the
# share of smb.conf (user admin, password admin), and the stand-in for the box's control side
# (stubs/box.py: UDP 1403 and HTTP 80). Safe to run again: a running server is kept.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
base=/tmp/sharebox-smb
mkdir -p "$base/state" "$base/share" "$base/readonly"
chmod 777 "$base/share"
id admin >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin admin
if ! pdbedit -s "$here/smb.conf" -L 2>/dev/null | grep -q '^admin:'; then
	printf 'admin\nadmin\n' | smbpasswd -c "$here/smb.conf" -s -a admin >/dev/null
fi
if ! { [ -f "$base/state/smbd.pid" ] && kill -0 "$(cat "$base/state/smbd.pid")" 2>/dev/null; }; then
	smbd -D -s "$here/smb.conf"
fi
if ! { [ -f "$base/state/box.pid" ] && kill -0 "$(cat "$base/state/box.pid")" 2>/dev/null; }; then
	nohup python3 "$here/../stubs/box.py" >"$base/state/box.log" 2>&1 &
	echo $! >"$base/state/box.pid"
fi
for port in 445 80; do
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && continue 2
		sleep 0.2
	done
	echo "nothing listens on port $port; see $base/state/" >&2
	exit 1
done
