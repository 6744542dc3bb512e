#!/usr/bin/env bash
# Builds and runs the app under Robolectric inside a network namespace of its own, where a
# wlan0 (one end of a veth pair) with a 10.x address stands for the phone's Wi-Fi (PhoneMedia.wifiIp needs one).
#   ./remote.sh test    build and run every test
#   ./remote.sh start   start the app from its launcher activity and print what each screen shows
set -euo pipefail
cd "$(dirname "$0")"
mode=${1:-test}
# Everything Maven needs is fetched here, before the namespace (which has no way out) is entered.
mvn -B -q test -DskipTests
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
ns=remote$$
ip netns add "$ns"
trap 'ip netns del "$ns"' EXIT
ip netns exec "$ns" ip link set lo up
ip netns exec "$ns" ip link add wlan0 type veth peer name peer0
ip netns exec "$ns" ip link set peer0 up
ip netns exec "$ns" ip addr add 10.77.0.2/24 dev wlan0
ip netns exec "$ns" ip link set wlan0 up
if [ "$mode" = start ]; then
  ip netns exec "$ns" mvn -B -o -q surefire:test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
else
  ip netns exec "$ns" mvn -B -o surefire:test
fi
