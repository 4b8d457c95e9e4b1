#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to TARGET/aar, puts
# their classes in TARGET/classes, and runs Debian's aapt over the app's and the AARs' resources.
# That makes R for the app and for each library that reads its own R, with the same ids, and the
# resource apk that Robolectric loads through com/android/tools/test_config.properties.
# For the push stand-in (stubs/push) it makes a key for iot.example, which the tests' JVM trusts,
# and a hosts file that points iot.example at this machine.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.selsaro.garagedoors
EOF

echo "127.0.0.1 iot.example localhost" > "$target/hosts"
[ -f "$target/push-stub.p12" ] || keytool -genkeypair -keystore "$target/push-stub.p12" -storetype PKCS12 \
    -storepass push-stub -alias iot.example -dname CN=iot.example -ext SAN=dns:iot.example \
    -keyalg RSA -validity 3650
