#!/usr/bin/env bash
# Build step of every module (called by the parent pom in generate-sources):
# unzips the classes of each AAR that Maven copied to target/aars into target/classes, and in an
# app module runs aapt on its manifest and res plus the AARs' res, which makes com.renrinix.zik2.R,
# the resource apk and the test config through which Robolectric finds them.
# Arguments: module folder, "true" to skip aapt, a regex of AAR file names whose res aapt leaves out.
set -euo pipefail
module=$1; skip=$2; exclude=${3:-}
target=$module/target
mkdir -p "$target/classes" "$target/aar"
shopt -s nullglob
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$target/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$target/classes" || [ $? -eq 11 ]; }
    done
  fi
done
[ "$skip" = true ] && exit 0

framework=/usr/share/android-framework-res/framework-res.apk
args=(); packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  [ -n "$exclude" ] && [[ $name =~ $exclude ]] && continue
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
done
# The R classes of excluded AARs still have to exist for their code to link.
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  [ -n "$exclude" ] && [[ $name =~ $exclude ]] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/r" "$module/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -I "$framework" -M "$module/AndroidManifest.xml" -S "$module/res" "${args[@]}" -A "$module/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools" "$module/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$module/AndroidManifest.xml
android_merged_assets=$module/assets
PROPS
