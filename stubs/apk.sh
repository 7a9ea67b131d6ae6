#!/usr/bin/env bash
# Builds a tiny signed APK of com.brinenia.app for the stub's update feed (aapt, apksigner; v2/v3 signature):
#   stubs/apk.sh <out.apk> <version> <version-code> [keystore=target/stub/developer.p12]
# A missing keystore (PKCS12, password "brinenia") is made first: target/stub/developer.p12 is the developer's
# key, and Start signs the installed app with its certificate.
set -euo pipefail
out=$1 version=$2 code=$3 ks=${4:-target/stub/developer.p12}
mkdir -p "$(dirname "$ks")" "$(dirname "$out")"
[ -f "$ks" ] || keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass brinenia -alias key -keyalg EC \
  -dname "CN=$(basename "$ks" .p12)" -validity 3650 >/dev/null 2>&1
d=$(mktemp -d); trap 'rm -rf "$d"' EXIT
cat >"$d/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.brinenia.app">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" />
</manifest>
XML
aapt package -f -M "$d/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  --version-code "$code" --version-name "$version" -F "$d/unsigned.apk"
apksigner sign --ks "$ks" --ks-pass pass:brinenia --v4-signing-enabled false --out "$out" "$d/unsigned.apk"
