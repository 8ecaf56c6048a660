#!/usr/bin/env bash
# Stand-in for GitHub's release downloads that DependencyManager fetches when yt-dlp or ffmpeg is
# missing. It serves this machine's own yt-dlp and ffmpeg under the paths the program asks for, over
# HTTPS on 127.0.0.1:443 as github.com, and prints the JVM options that point the program at it.
# Usage: start.sh [WORK_FOLDER]   (port 443 needs root; Ctrl-C stops it)
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
WORK="${1:-/tmp/elridor-release-server}"
mkdir -p "$WORK"
WORK="$(cd "$WORK" && pwd)"
PASS=changeit

# Key, certificate and trust store for github.com
rm -rf "$WORK/keys" "$WORK/www"
mkdir -p "$WORK/keys"
keytool -genkeypair -alias github -keyalg RSA -keysize 2048 -dname CN=github.com -ext SAN=dns:github.com \
    -validity 30 -keystore "$WORK/keys/server.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
keytool -exportcert -alias github -keystore "$WORK/keys/server.p12" -storepass "$PASS" \
    -file "$WORK/keys/github.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias github -file "$WORK/keys/github.crt" -keystore "$WORK/keys/trust.p12" \
    -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1

# The two Linux downloads, made from this machine's tools; the zip holds ffmpeg at its root
YTDLP="$WORK/www/yt-dlp/yt-dlp/releases/latest/download"
FFMPEG="$WORK/www/ffbinaries/ffbinaries-prebuilt/releases/download/v4.4.1"
mkdir -p "$YTDLP" "$FFMPEG" "$WORK/keys/zip"
cp "$(command -v yt-dlp)" "$YTDLP/yt-dlp"
cp "$(command -v ffmpeg)" "$WORK/keys/zip/ffmpeg"
jar cfM "$FFMPEG/ffmpeg-4.4.1-linux-64.zip" -C "$WORK/keys/zip" ffmpeg

echo "127.0.0.1 github.com" > "$WORK/hosts"

echo "-Djdk.net.hosts.file=$WORK/hosts -Djavax.net.ssl.trustStore=$WORK/keys/trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS"
exec java "$HERE/ReleaseServer.java" "$WORK/www" "$WORK/keys/server.p12" "$PASS"
