#!/bin/bash
# Stand-in LAN with a stand-in router, for running the program and its tests on a machine with no
# router and without sending anything off the machine. It is not part of the program.
#
# Runs the given command inside a private network namespace that holds loopback and a veth pair:
# the router end carries the stand-in UPnP gateway (UpnpGateway.java), the other end is the
# program's LAN interface; the router end is in a namespace of its own. The gateway's log goes to the terminal and to $UPNP_GATEWAY_LOG.
#
# Usage: stubs/lan.sh COMMAND [ARGS...]   (as root, or where unshare -n is allowed)
# Settings: ROUTER_ADDRESS, LAN_ADDRESS (the two ends), EXTERNAL_ADDRESS (what the gateway reports)
set -e
if [ -z "$STAND_IN_LAN" ]; then
	exec unshare -n env STAND_IN_LAN=1 "$0" "$@"
fi
here=$(cd "$(dirname "$0")" && pwd)
export ROUTER_ADDRESS=${ROUTER_ADDRESS:-192.0.2.1} LAN_ADDRESS=${LAN_ADDRESS:-192.0.2.2} EXTERNAL_ADDRESS=${EXTERNAL_ADDRESS:-198.51.100.1}
ip link set lo up
ip link add lan0 type veth peer name router0
ip addr add "$LAN_ADDRESS/24" dev lan0
ip link set lan0 up

# the router: a namespace of its own, holding the router end of the pair
export UPNP_GATEWAY_LOG=${UPNP_GATEWAY_LOG:-$(mktemp)}
unshare -n bash -c 'until ip link show router0 >/dev/null 2>&1; do sleep 0.1; done
	ip link set lo up; ip addr add "$ROUTER_ADDRESS/24" dev router0; ip link set router0 up
	exec java "$0/UpnpGateway.java" "$ROUTER_ADDRESS" "$EXTERNAL_ADDRESS"' "$here" > >(tee "$UPNP_GATEWAY_LOG") 2>&1 &
gateway=$!
until [ "$(readlink /proc/$gateway/ns/net)" != "$(readlink /proc/$$/ns/net)" ]; do sleep 0.05; done
ip link set router0 netns $gateway
for i in $(seq 100); do
	grep -q "UPnP gateway" "$UPNP_GATEWAY_LOG" 2>/dev/null && break
	sleep 0.1
done

set +e
"$@"
status=$?
kill $gateway
exit $status
