#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs aapt over the app's and the
# libraries' resources (R classes and the resource package Robolectric loads).
set -e
base="$1"; target="$2"; framework="$3"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for scope in main test; do
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
      done
    fi
  done
done
res_args=(-S "$base/src/main/res")
for dir in "$target/aars/main"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat

# The stand-in server's certificate for the https hosts (stubs/hosts), and a trust store with it
if [ ! -f "$target/stub-truststore.jks" ]; then
  rm -f "$target/stub-keystore.jks" "$target/stub.cer"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext SAN=dns:registo.clix.pt,dns:api.example,dns:www.facebook.com,dns:localhost \
    -keystore "$target/stub-keystore.jks" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$target/stub-keystore.jks" -storepass changeit -file "$target/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$target/stub.cer" -keystore "$target/stub-truststore.jks" -storepass changeit
fi
