#!/bin/sh
# upgrade.server.sh <install dir> <upgrade.gz>
# Run by the upgrade server: unpacks ./install from the gzip tar into the
# install folder, runs it on the package with its output passed through,
# then reports its exit code on the line the server waits for.
tar -C "$1" -xzf "$2" ./install || exit
"$1/install" "$2"
echo "INSTALL_STATUS_MESSAGE: done [$?]"
