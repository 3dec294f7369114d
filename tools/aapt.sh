#!/bin/bash
# Unpacks the AARs that Maven copied (their classes onto the class path folder), makes com.alphabiov3.R
# and each library's R with Debian's aapt from src/main/res and the AARs' res/, packs the resources APK
# that Robolectric reads, and writes the test config that points at it.
# Arguments: project base dir, build dir, AAR folder (holding files/*.aar).
set -euo pipefail
base=$1; out=$2; aars=$3
framework=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/r; cfg=$out/generated-test-resources/com/android/tools
rm -rf "$gen"; mkdir -p "$gen" "$cfg" "$aars/classes"
res=(-S "$base/src/main/res"); pkgs=()
# Assets: the app's own, then each AAR's (the app's win), merged for aapt and Robolectric.
merged=$out/merged-assets; rm -rf "$merged"; mkdir -p "$merged"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$merged/"
for f in "$aars"/files/*.aar; do
    d=$aars/$(basename "$f" .aar)
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            # exit 11: nothing left after the META-INF filter; 1: an empty jar (Agora keeps its classes in libs/)
            [ -f "$j" ] && { unzip -qq -o "$j" -x "META-INF/*" -d "$aars/classes" || { rc=$?; [ $rc -eq 1 ] || [ $rc -eq 11 ]; }; }
        done
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$d/assets" ] && cp -rn "$d/assets/." "$merged/"
    # AndroidX twins of the support 28 libraries define the same attributes: aapt takes the support ones.
    case "$pkg" in androidx.*) continue;; esac
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.alphabiov3 | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$merged" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$merged
android_custom_package=com.alphabiov3
CFG
