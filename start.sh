#!/bin/bash
# Starts the app here: the Parse server, the content stand-in (sample documents, or a folder),
# and MainActivity under Robolectric; prints what the screen shows.
# Usage: ./start.sh [link] [docs folder]
cd "$(dirname "$0")"
bash parse/start.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.link="$1" -Dstart.docs="${2:-stubs/carbon/docs}"
