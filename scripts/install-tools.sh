#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven: Debian's aapt and the framework resources.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  sudo=""
  [ "$(id -u)" -ne 0 ] && sudo=sudo
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq aapt android-framework-res >/dev/null
fi
