#!/usr/bin/env bash
# Starts the app as a user would, with Robolectric as its host: builds it, starts the platform
# stand-in (stubs/platform-server) on 127.0.0.1, launches HisnApp and MainActivity with the main
# looper kept in step with the wall clock for SECONDS, writes screenshots and prints their paths,
# then stops the stand-in it started.
# usage: scripts/start-app.sh [SECONDS] [SCREENSHOT_EVERY_SECONDS]
set -euo pipefail
cd "$(dirname "$0")/.."
secs=${1:-8}; every=${2:-0}
mvn -B -q -DskipTests test-compile -pl app -am
cp="app/target/test-classes:app/target/classes:$(cat app/target/test-classpath.txt)"
log=$(mktemp)
java -cp "$cp" com.obbetra.hisnkids.standin.PlatformStandIn 0 > "$log" &
standin=$!
trap 'kill $standin 2>/dev/null || true; rm -f "$log"' EXIT
for _ in $(seq 100); do grep -q '^PLATFORM ' "$log" && break; sleep 0.1; done
url=$(sed -n 's/^PLATFORM //p' "$log")
echo "platform stand-in at $url"
java -Xmx3g -cp "$cp" com.obbetra.hisnkids.launch.LaunchMain \
  launch.seconds="$secs" launch.shotEvery="$every" launch.out=app/target/launch hisn.platform.url="$url"
