#!/usr/bin/env bash
# Starts the app under Robolectric with the server stand-in and prints what the screen shows.
# Each word given acts as a person would, and the screen is printed after each:
#   a text taps the view showing it; name=value types into the EditText with id name;
#   back presses back; wait lets 5 s pass.   Example: tools/start.sh 同意 wait
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f build/aars/aar-list.txt ] || bash tools/prepare-aars.sh
mkdir -p target
printf '%s\n' "$@" > target/start-words.txt
mvn -q -B -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v "^aapt: \|^\[Robolectric\] WARN\|^\[INFO\]\|^\[WARNING\]\|^WARNING" || true
