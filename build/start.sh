#!/usr/bin/env bash
# The start: hosts MainActivity under Robolectric until stopped (Ctrl-C) and prints the control
# channel's address. BERN_CHANNEL_PORT picks its port (7700 unless set); ENJI_QUALIFIERS a screen,
# e.g. w1280dp-h800dp for the desktop layout. On x86_64 each verb also leaves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
args=(-Dbern.channel.port="${BERN_CHANNEL_PORT:-7700}" -Denji.qualifiers="${ENJI_QUALIFIERS:-w411dp-h891dp}")
if [ "$(uname -m)" = x86_64 ]; then args+=(-Drobolectric.graphicsMode=NATIVE); fi
exec mvn -B -q test -Dtest=EnjiHost -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}"
