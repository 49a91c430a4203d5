#!/usr/bin/env bash
# The README's start: the backend replacement (stubs/backend/server.js) on 127.0.0.1 and the real
# app on Robolectric, the phone stand-in (stubs/phone/StartApp.kt), pointed at it through the
# lanmetec.baseUrl setting. A backend already listening on the port is reused, so several starts
# can share one backend's accounts. Screens are printed after each step and saved as PNGs.
# Usage: bash stubs/start.sh [--port N] [--type NOTIFICATION_TYPE] [--signed-in EMAIL:PASSWORD]
#                            [--steps 'type:Email=me@x.com;click:Sign in;shot:home;…']
set -euo pipefail
cd "$(dirname "$0")/.."
port=18080
args=()
while [ $# -gt 0 ]; do
  case "$1" in
    --port) port=$2 ;;
    --type) args+=("-Dstart.type=$2") ;;
    --signed-in) args+=("-Dstart.signIn=$2") ;;
    --steps) args+=("-Dstart.steps=$2") ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
  shift 2
done
mkdir -p target/screens
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
  node stubs/backend/server.js --port "$port" > target/backend.log 2>&1 &
  trap 'kill $!' EXIT
  until grep -q listening target/backend.log; do sleep 0.2; done
fi
mvn -B -q test -Dtest=StartApp -Dlanmetec.baseUrl="http://127.0.0.1:$port" \
  -Dstart.out="$PWD/target/screens" "${args[@]}" 2>&1 | grep -v -e '^INFO: ' -e 'okhttp3.internal.platform.Platform log'
echo "screens: target/screens (backend log: target/backend.log)"
