#!/bin/sh
# Installs Debian's aapt and the framework-res.apk it links against, when they are missing.
# Maven cannot install these; run this before the first `mvn -B test`.
set -eu
if [ -x /usr/bin/aapt ] && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
  echo "aapt and android-framework-res already installed"; exit 0
fi
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res
