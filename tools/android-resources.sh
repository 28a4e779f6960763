#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes on the class path, compiles the app's and the
# libraries' resources with Debian's aapt 1 into R classes and a resource package for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-res" "$T/aar-assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/aar-assets" "$T/generated-sources/r" "$T/classes"
pkgs=()
resdirs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  mkdir -p "$x"
  unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  # Library assets (e.g. the phone number metadata) go into the package like an app's own.
  [ -d "$x/assets" ] && cp -r "$x/assets/." "$T/aar-assets/"
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$T/aar-res/$name"
    resdirs+=("$T/aar-res/$name")
  fi
done
# What aapt 1 rejects in library resources.
find "$T/aar-res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
# Ids that library layouts reference with @id/ before any definition.
ids=$(grep -rhoE '@id/[A-Za-z0-9_]+' "$T/aar-res" --include='*.xml' | sed 's#@id/##' | sort -u)
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done
  echo '</resources>'
} > "$T/aar-res/ids.xml"
mkdir -p "$T/aar-res/extra-ids/values"
mv "$T/aar-res/ids.xml" "$T/aar-res/extra-ids/values/ids.xml"
resdirs+=("$T/aar-res/extra-ids")
args=()
for r in "${resdirs[@]}"; do args+=(-S "$r"); done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A "$T/aar-assets" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=it.garnotix.myapplication
PROPS
