# Installs aapt, the framework resources and unzip (Debian/Ubuntu, as root).
set -e
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
export DEBIAN_FRONTEND=noninteractive
apt-get update && apt-get install -y aapt android-framework-res unzip
