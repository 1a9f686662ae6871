#!/usr/bin/env bash
# Stops the stand-in servers that stubs/start.sh started.
cd "$(dirname "$0")"
[ -f run/standins.pid ] && kill "$(cat run/standins.pid)" 2>/dev/null
rm -f run/standins.pid
exit 0
