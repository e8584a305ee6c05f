#!/usr/bin/env bash
# Runs a command with the bureau's stand-in service (server.py) listening on 127.0.0.1:444 under
# the name service-bureau.example: makes its self-signed certificate and the Java trust store in
# target/stub-server, starts it, runs the command, and stops it after.
set -u
here=$(cd "$(dirname "$0")" && pwd)
dir=$here/../../target/stub-server
mkdir -p "$dir"
rm -rf "$dir/uploads"
if [ ! -f "$dir/trust.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=service-bureau.example \
    -addext subjectAltName=DNS:service-bureau.example -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null || exit 1
  keytool -importcert -noprompt -alias stand-in -file "$dir/cert.pem" -keystore "$dir/trust.jks" -storepass changeit >/dev/null || exit 1
fi
python3 "$here/server.py" "$dir/cert.pem" "$dir/key.pem" "$dir/uploads" > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q serving "$dir/server.log" && break; sleep 0.1; done
grep -q serving "$dir/server.log" || { cat "$dir/server.log"; exit 1; }
"$@"
