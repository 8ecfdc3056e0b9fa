#!/bin/bash
# Installs what the build needs (Debian's aapt and the Android framework resources it links
# against), starts the project's XMPP server, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
fi
bash scripts/xmpp-server.sh
mvn -B test "$@"
