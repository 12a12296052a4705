#!/usr/bin/env bash
# Запускает приложение под Robolectric так, как его запускает Android: главная активность,
# тексты на экране в вывод, снимок экрана в MODULE/target/start.png. Сначала нужна сборка (.ci/run).
#   start.sh 001_geely | 002_geely | 003_phone
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/netns.sh up
ip netns exec geely mvn -B -q -o -pl "$1" surefire:test -Dtest='Start*' -DtrimStackTrace=false
