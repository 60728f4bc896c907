#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the classpath, compiles the app's
# and the AARs' resources with Debian's aapt into target/resources.ap_ (with R for each package),
# builds libnative_jni.so and tells Robolectric where the resource apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/stub/res/values" "$T/test-classes/com/android/tools"

res_dirs=()
packages=(jp.co.gallarix.hybridapp.appbase)
IFS=: read -ra aars < "$T/aars.txt" || true
for aar in "${aars[@]}"; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name=".."/> and a format= on a reused android: attribute.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# android:lStar (API 31) is missing from Debian's API-29 framework: a tiny package declares it.
cat > "$T/stub/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$T/stub/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$T/stub/AndroidManifest.xml" -S "$T/stub/res" -I "$FRAMEWORK" -F "$T/stub.apk" 2>/dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I "$FRAMEWORK" -I "$T/stub.apk" -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" --extra-packages "$extra" 2>&1 | grep -v "^ResourceType W" || true
[ -f "$T/resources.ap_" ]

# BaseApplication loads native_jni, which declares no native method: an empty library serves.
gcc -shared -fPIC -x c /dev/null -o "$T/native/libnative_jni.so"

echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
