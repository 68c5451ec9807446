#!/usr/bin/env bash
# Stand-in for the LWJGL release download host (github.com), which this machine can't reach.
# Builds lwjgl-3.1.3.zip in the release layout that LwjglInfo reads, out of the real 3.1.3 jars
# from Maven Central, and serves it on 127.0.0.1:8000 until stopped. Start the program with
# -Dlwjgl.url=http://127.0.0.1:8000/lwjgl-3.1.3.zip to download from it.
set -euo pipefail
cd "$(dirname "$0")/.."
release=target/release-host
if [ ! -f "$release/lwjgl-3.1.3.zip" ]; then
	mkdir -p "$release/layout"
	for folder in lwjgl lwjgl-glfw lwjgl-opengl; do
		for classifier in "" natives-linux natives-macos natives-windows; do
			mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.11.0:copy \
				-Dartifact="org.lwjgl:$folder:3.1.3:jar${classifier:+:$classifier}" \
				-DoutputDirectory="$release/layout/$folder" -Dmdep.stripVersion=true
		done
	done
	(cd "$release/layout" && python3 -m zipfile -c ../lwjgl-3.1.3.zip lwjgl lwjgl-glfw lwjgl-opengl)
fi
cd "$release"
exec python3 -m http.server 8000 --bind 127.0.0.1
