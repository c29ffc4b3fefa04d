#!/bin/bash
# Build step run by Maven (antrun, generate-sources): unpacks the androidx .aar files that
# maven-dependency-plugin copied to target/aars, compiles the app's and the libraries' resources
# with Debian's aapt into R and target/app.ap_, tells Robolectric where those are, and makes the
# TLS certificate that the test JVM trusts for the host names in src/test/resources/hosts.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$T/aar/$(basename "$aar" .aar)"
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    # aapt1 does not know the <id name="x"/> tag.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_"
echo "android_resource_apk=$PWD/$T/app.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
[ -f "$T/test-tls.p12" ] || keytool -genkeypair -alias test -keyalg RSA -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,dns:www.google.com,dns:deployment.example,dns:intranet.example,dns:extranet.example \
  -keystore "$T/test-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit
