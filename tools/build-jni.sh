#!/usr/bin/env bash
# Builds the TRLogon JNI stand-in (stubs/native/trlogon.c) into <target>/native/libTRLogon.so.
# Usage: build-jni.sh <java.home> <source.c> <target dir>
set -euo pipefail
jdk="$1"; src="$2"; out="$3/native"
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libTRLogon.so" "$src"
