#!/usr/bin/env bash
# The car's network for the tests and starts: the network namespace geely with a veth pair in it,
# the head unit on wlan0 with 10.77.0.2/24, the phone on wlan1 with 10.77.0.3/24. Nothing leaves it.
#   netns.sh up | down
set -eu
case $1 in
up)
    ip netns list | grep -qw geely && exit 0
    ip netns add geely
    ip -n geely link set lo up
    ip -n geely link add wlan0 type veth peer name wlan1
    ip -n geely addr add 10.77.0.2/24 dev wlan0
    ip -n geely addr add 10.77.0.3/24 dev wlan1
    ip -n geely link set wlan0 up
    ip -n geely link set wlan1 up
    ;;
down)
    ip netns del geely 2>/dev/null || true
    ;;
esac
