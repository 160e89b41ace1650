#!/usr/bin/env bash
# Builds the project's native library "opencv" (libopencv.so, bound to com.rennemex.bmimage.segment.Segment)
# for this machine, into the folder given as $1.
set -e
out=${1:-target/native}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
srcs=$(ls "$here"/*.c "$here"/*.cpp 2>/dev/null || true)
[ -n "$srcs" ] || exit 0
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
g++ -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" $srcs -o "$out/libopencv.so"
