#!/usr/bin/env bash
# Called by the pom (maven-antrun-plugin) with the AARs Maven resolved: unpacks each one, puts its
# jars onto the class folder, and for the main scope runs Debian's aapt over the app's resources and
# the libraries', writing R.java for every package and the resource package Robolectric loads.
set -euo pipefail
kind=$1; framework=$2; shift 2
out=target/aar/$kind
classes=target/classes
if [ "$kind" = test ]; then classes=target/test-classes; fi
mkdir -p "$out" "$classes"
res=(); packages=()
for aar in "$@"; do
    dir=$out/$(basename "$aar" .aar)
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$classes/module-info.class" "$classes/META-INF/versions"
if [ "$kind" = test ]; then exit 0; fi
# aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar, which API 29's framework lacks.
find "$out" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"/d' {} +
find "$out" -path '*/res/*' -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
mkdir -p target/generated-sources/r
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.jalralix.enji$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -A src/main/assets -J target/generated-sources/r \
    --extra-packages "$extra" -F target/resources.ap_
config=target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalralix.enji
PROPS
