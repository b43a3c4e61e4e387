#!/usr/bin/env bash
# Starts the device STAND-IN (Device.java, see its top) behind a socat pseudo-terminal pair:
# the program opens the first end as its serial port, the stand-in talks on the other.
#   stubs/device/run.sh [PORT_LINK] [STATE_DIR] [KEY=value ...]     PORT_LINK defaults to /dev/ttyUSB0
set -eu
here=$(cd "$(dirname "$0")" && pwd)
link=${1:-/dev/ttyUSB0}
shift || true
exec socat "pty,raw,echo=0,link=$link" EXEC:"java $here/Device.java $*"
