#!/usr/bin/env bash
# Starts the app under Robolectric against the backend stand-in (stubs/) and prints its screens;
# on x86_64, where Robolectric draws natively, it also writes target/screen-*.png.
cd "$(dirname "$0")/.."
extra=""; [ "$(uname -m)" = "x86_64" ] && extra="-Drobolectric.graphicsMode=NATIVE"
exec mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.args="$extra" "$@"
