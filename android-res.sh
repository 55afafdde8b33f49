#!/bin/bash
# Does what Android's Gradle plugin would do for this Maven build: puts the unpacked AARs' classes on the class
# path, runs Debian's aapt over src/main/res and the AARs' res (R sources and the resource apk that Robolectric
# reads), writes Robolectric's test_config.properties, and makes the fake backend's key pair and trust store.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/assets
res=() pkgs=()
for a in $T/aar/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"

    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $T/classes; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt 1 refuses <id name="x"/> in values
        find "$d/res" -name 'values*.xml' -exec sed -i -E 's|<id name="([^"]*)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

# The fake backend's certificate, for every host the app names (stubs/server/hosts).
if [ ! -f $T/server.jks ] && [ -f stubs/server/hosts ]; then
    san=$(awk 'NF>1 {print "dns:" $2}' stubs/server/hosts | paste -sd, -)
    keytool -genkeypair -keystore $T/server.jks -storepass changeit -keypass changeit -alias server -keyalg RSA \
        -keysize 2048 -validity 3650 -dname CN=fake-backend -ext "san=$san,ip:127.0.0.1" >/dev/null
    keytool -exportcert -rfc -keystore $T/server.jks -storepass changeit -alias server -file $T/assets/tintin.crt
    keytool -importcert -noprompt -keystore $T/truststore.jks -storepass changeit -alias server \
        -file $T/assets/tintin.crt >/dev/null
fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $T/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk

# One hosts file per test JVM, each on its own loopback address, so parallel test runs don't share port 443.
for n in $(seq 1 16); do sed "s/127.0.0.1/127.0.1.$n/" stubs/server/hosts > $T/hosts-$n; done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.eltavo.tintinapp
PROPS
