#!/usr/bin/env bash
# Starts the local servers and runs the app in its host, Robolectric: App is created and the launcher
# Dispatcher started; the texts of the screen it lands on are printed and its picture written to
# target/screens/splash.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash server/start.sh
mvn -B -q test -Dtest=AppStartTest#freshInstallLandsOnSplashWithTaglineFromServer -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^Screen |FAIL|ERROR' || true
