#!/bin/sh
# Two test hosts on this machine for two app nodes and the Wi-Fi Direct radio stand-in
# (WifiDirectRadioStandIn.kt): network namespaces alvora-a (10.77.0.2) and alvora-b (10.77.0.3), each
# with its own loopback, joined by a bridge alvora-br that holds 10.77.0.1 in this (the root)
# namespace. Each node's JVM runs under `ip netns exec alvora-a|alvora-b`, so both can bind port 45779.
# Needs root and iproute2. Both subcommands can be repeated.
#   stubs/two-nodes.sh up     create what is missing
#   stubs/two-nodes.sh down   remove it all
set -e
case "$1" in
up)
    ip link show alvora-br >/dev/null 2>&1 || ip link add alvora-br type bridge
    ip addr replace 10.77.0.1/24 dev alvora-br
    ip link set alvora-br up
    for node in a:2 b:3; do
        ns=alvora-${node%:*}
        [ -e /run/netns/$ns ] || ip netns add $ns
        # the host end keeps the namespace's name; the namespace end is its eth0
        ip link show $ns >/dev/null 2>&1 || ip link add $ns type veth peer name eth0 netns $ns
        ip link set $ns master alvora-br up
        ip -n $ns link set lo up
        ip -n $ns addr replace 10.77.0.${node#*:}/24 dev eth0
        ip -n $ns link set eth0 up
        ip -n $ns route replace default via 10.77.0.1
    done
    ;;
down)
    for ns in alvora-a alvora-b; do
        [ ! -e /run/netns/$ns ] || ip netns del $ns
        # deleting the namespace also takes its veth pair, a moment later, so this may find none
        ip link del $ns 2>/dev/null || true
    done
    ! ip link show alvora-br >/dev/null 2>&1 || ip link del alvora-br
    ;;
*)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
