#!/usr/bin/env bash
# Starts the app: the local servers, then the launcher activity (LoginActivity) in Robolectric, the
# app's host here, with the settings pointing at them. Prints the first screen's texts and saves it
# as target/start-screen.png; the servers stop when it ends.
cd "$(dirname "$0")/.."
settings=$(scripts/servers.sh start) || exit 1
trap 'scripts/servers.sh stop' EXIT
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false $settings
