#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support AARs onto the class path, makes R.java and
# the resources apk with Debian's aapt, builds the native pscv library, and makes the stand-in
# server's certificate and the trust store the tests use.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/test-extra $T/generated-sources/r
mkdir -p $T/classes $T/test-extra/com/android/tools $T/generated-sources/r $T/native $T/stub

unpack() { # aar, folder its classes go to
    local d=$T/aar/x/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    echo "$d"
}

res=(-S src/main/res)
pkgs=()
for aar in $T/aar/main/*.aar; do
    d=$(unpack "$aar" $T/classes)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

for aar in $T/aar/test/*.aar; do unpack "$aar" $T/test-extra > /dev/null; done
cat > $T/test-extra/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF

jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -shared -fPIC -O2 -o $T/native/libpscv.so src/main/cpp/pscv.cpp -I"$jdk/include" -I"$jdk/include/linux" \
    $(pkg-config --cflags --libs opencv4)
ln -sf "$(ls /usr/lib/jni/libopencv_java4*.so | head -1)" $T/native/libopencv_java3.so

if [ ! -f $T/stub/trust.jks ]; then
    san=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' stubs/hosts)
    keytool -genkeypair -keystore $T/stub/server.jks -storepass changeit -keypass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -ext "SAN=${san%,}" 2> /dev/null
    keytool -exportcert -keystore $T/stub/server.jks -storepass changeit -alias stub -file $T/stub/stub.cer 2> /dev/null
    keytool -importcert -noprompt -keystore $T/stub/trust.jks -storepass changeit -alias stub -file $T/stub/stub.cer 2> /dev/null
fi
