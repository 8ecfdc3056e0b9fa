#!/bin/bash
# Starts the app with Robolectric as the phone: logs in with ACCOUNT (user@server/resource) and
# PASSWORD typed into the login form, runs for SECONDS, prints the main screen's rows whenever
# they change, and writes a PNG of the screen when a file name is given.
# Usage: scripts/start.sh ACCOUNT PASSWORD SECONDS [PNG]
set -euo pipefail
[ $# -ge 3 ] || { echo "usage: $0 ACCOUNT PASSWORD SECONDS [PNG]" >&2; exit 2; }
png=${4:+$(realpath -m "$4")}
cd "$(dirname "$0")/.."
bash scripts/test.sh -q -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
  -Daccount="$1" -Dpassword="$2" -Dseconds="$3" ${png:+-Dpng="$png"}
