#!/usr/bin/env bash
# Starts an app under Robolectric the way Android starts it: the main activity, the screen's
# texts to the output, a screenshot to MODULE/target/start.png. Needs the build first (.ci/run).
#   start.sh 001_geely | 002_geely | 003_phone
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/netns.sh up
ip netns exec geely mvn -B -q -o -pl "$1" surefire:test -Dtest='Start*' -DtrimStackTrace=false
