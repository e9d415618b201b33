#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework-res.apk, sqlite3 for the sample
# databases) and runs Maven. Arguments go to Maven; without any, it builds and runs the tests;
# "start" starts the app.
set -euo pipefail
cd "$(dirname "$0")"

need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v sqlite3 >/dev/null 2>&1 || need+=(sqlite3)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=""
  [ "$(id -u)" -eq 0 ] || SUDO="sudo"
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get install -y -q "${need[@]}" || { $SUDO apt-get update -q && $SUDO apt-get install -y -q "${need[@]}"; }
fi

if [ $# -eq 0 ]; then
  set -- verify
elif [ "$1" = start ]; then
  # The app started as its host starts it (src/test/java/start/StartApp.java).
  set -- test -Dtest=StartApp
fi
exec mvn -B -q "$@"
