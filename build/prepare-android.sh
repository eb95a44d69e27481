#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries onto the class path,
# links the resources with aapt into R.java and a resource APK for Robolectric, builds the
# native stand-in stubs/xdu for this machine and makes the controller stand-in's TLS key pair.
# Arguments: target folder, framework-res.apk, JDK home.
set -euo pipefail
target=$1; framework=$2; jdk=$3
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 aar folder, $2 class output folder; prints each AAR's package name
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1
  done
}
packages=$(unpack main "$target/classes" | sort -u | paste -sd: -)
unpack test "$target/test-classes" > /dev/null

res=()
for dir in "$target"/aar-unpacked/*/res; do
  [ -d "$dir" ] && res+=(-S "$dir")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.valsavan.nokia.androidappsinstallationapp
PROPS

mkdir -p "$target/native" "$target/xdu"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$target/native/libxdu.so" "$base"/stubs/xdu/*.c

tls="$target/tls"
if [ ! -e "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -alias controller -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
    -keystore "$tls/controller.p12" -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias controller -keystore "$tls/controller.p12" -storepass changeit \
    -file "$tls/controller.cer" >/dev/null
  keytool -importcert -noprompt -alias controller -file "$tls/controller.cer" \
    -storetype PKCS12 -keystore "$tls/truststore.p12" -storepass changeit >/dev/null
fi
