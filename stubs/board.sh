#!/usr/bin/env bash
# STAND-IN, NOT THE REAL THING: starts the controller board stand-in (BoardStandIn.java) behind a
# pseudo-terminal pair made with socat. The host's end is linked at PORT; point Load (-port PORT)
# or the IDE's Settings at it, with the JVM property -Dgnu.io.rxtx.SerialPorts=PORT.
#   stubs/board.sh PORT [--target IntelliBrain|HandyBoard] [--version V] [--run-seconds N]
#                       [--output TEXT] [--bootstrap]
# Type "bootstrap" or "reset" and Enter to press the board's buttons. Stop it with Ctrl-C.
set -eu
port=$1
shift
here=$(cd "$(dirname "$0")" && pwd)
rm -f "$port" "$port.board"
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port.board" &
socat_pid=$!
for _ in $(seq 50); do
  [ -e "$port" ] && [ -e "$port.board" ] && break
  sleep 0.1
done
java "$here/BoardStandIn.java" "$port.board" "$@" <&0 &
board_pid=$!
trap 'kill $board_pid $socat_pid 2>/dev/null' EXIT INT TERM
wait $board_pid
