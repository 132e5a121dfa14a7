#!/bin/sh
# Stand-in for the vendor's update installer. It reads each
# <update repo="URI" ius="id,id"/> element (one a line) of the *_manifest.xml
# in its own folder and writes an ius_N / repos_N pair for each, N from 1, to
# ccs_p2_updates.properties in that folder. Arguments (--list-updates true) are
# accepted and change nothing.
dir=$(cd "$(dirname "$0")" && pwd)
cat "$dir"/*_manifest.xml |
	sed -n 's/.*<update repo="\([^"]*\)" ius="\([^"]*\)".*/\1 \2/p' | {
	n=0
	while read -r repo ius; do
		n=$((n + 1))
		printf 'ius_%s=%s\nrepos_%s=%s\n' "$n" "$ius" "$n" "$repo"
	done
} > "$dir/ccs_p2_updates.properties"
