#!/usr/bin/env bash
# Builds the native stand-ins (see the comment at the top of each .c file) into the directory
# given as the argument: libstlport_shared.so, libjingle.so (empty), libcore.so (ClientCore),
# libmsgcore.so (ClientMsgCore), libSmartLink.so (SmartLinkAPI), libSeetaface.so (SeetaFace).
# Plain gcc with the JDK's JNI headers ($JAVA_HOME, else found from javac).
set -euo pipefail
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-}
if [ -z "$jdk" ] || [ ! -f "$jdk/include/jni.h" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
inc="-I$jdk/include -I$jdk/include/linux"
cc=${CC:-gcc}
flags="-shared -fPIC -O2 -Wall -fvisibility=hidden $inc"
mkdir -p "$out"
build() { # name sources...
  local name=$1; shift
  local lib="$out/lib$name.so" s
  for s in "$@" "$src/device.h" "$0"; do
    [ "$lib" -nt "$s" ] || { $cc $flags -o "$lib" "$@" -lpthread; return; }
  done
}
build stlport_shared "$src/empty.c"
build jingle "$src/empty.c"
build core "$src/clientcore.c" "$src/device.c"
build msgcore "$src/msgcore.c" "$src/device.c"
build SmartLink "$src/smartlink.c"
build Seetaface "$src/seetaface.c"
