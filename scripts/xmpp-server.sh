#!/bin/bash
# Starts the local XMPP server the tests and the app use: Debian's prosody on
# 127.0.0.1:5222 only, no TLS, plain auth, host "localhost", pubsub component
# "pubsub.localhost". Installs prosody when missing (apt, as root), writes its
# config and data into a temporary folder, registers the accounts
# dalmefen@localhost/"dalmefen" (admin, owns the pubsub nodes) and
# other@localhost/"other", starts it as the prosody user and waits until the
# port accepts connections. Idempotent: does nothing if it is already running.
set -euo pipefail

DIR=${TMPDIR:-/tmp}/dalmefen-prosody
CONFIG=$DIR/prosody.cfg.lua
PIDFILE=$DIR/prosody.pid
LOG=$DIR/prosody.log

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
running() { [ -s "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

if running && port_open; then
  echo "prosody already running (pid $(cat "$PIDFILE")) on 127.0.0.1:5222"
  exit 0
fi
if port_open && ! running; then
  echo "127.0.0.1:5222 is held by another process (Debian's own prosody service?)" >&2
  exit 1
fi

if ! command -v prosody >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y prosody
  # The package may start its own service on the default config; it would hold port 5222.
  systemctl disable --now prosody 2>/dev/null || service prosody stop 2>/dev/null || true
fi

mkdir -p "$DIR/data" "$DIR/certs"   # empty certs/: no TLS, silences a startup error
cat > "$CONFIG" <<CFG
-- Written by scripts/xmpp-server.sh
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster"; "saslauth"; "disco"; "ping" }
modules_disabled = { "s2s" }
admins = { "dalmefen@localhost" }
pidfile = "$PIDFILE"
data_path = "$DIR/data"
log = "$LOG"

VirtualHost "localhost"

Component "pubsub.localhost" "pubsub"
CFG
chown -R prosody:prosody "$DIR"

runuser -u prosody -- prosodyctl --config "$CONFIG" register dalmefen localhost dalmefen
runuser -u prosody -- prosodyctl --config "$CONFIG" register other localhost other

rm -f "$PIDFILE"
runuser -u prosody -- prosody -D --config "$CONFIG"
for _ in $(seq 1 40); do
  if port_open; then echo "prosody running (pid $(cat "$PIDFILE" 2>/dev/null)) on 127.0.0.1:5222"; exit 0; fi
  sleep 0.5
done
echo "prosody did not open 127.0.0.1:5222 within 20 s; log:" >&2
cat "$LOG" >&2 || true
exit 1
