#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to <build dir>/aar-files (their classes go to
# <build dir>/classes), makes R and the resource APK with Debian's aapt, and tells Robolectric where
# they are. Maven runs it in generate-sources: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
gen=$out/generated-sources/r
rm -rf "$out/aar" "$gen"
mkdir -p "$out/aar" "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=()
packages=()
for aar in "$out"/aar-files/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
