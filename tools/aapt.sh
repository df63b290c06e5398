#!/usr/bin/env bash
# Links app res + every unpacked AAR's res with Debian's aapt against framework-res.apk (API 29).
# Output: target/generated-sources/r/**/R.java (app + library packages), target/res.apk (resources.arsc + manifest + res)
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target; GEN=$OUT/generated-sources/r; rm -rf "$GEN"; mkdir -p "$GEN"
# aapt2-only syntax in AAR values → aapt1 syntax (idempotent, edits our unpacked copies only)
find build/aars/*/res -path '*/values*' -name '*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)" *></id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
  -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g'
[ -f build/aars/aar-list.txt ] || { echo "aapt.sh: build/aars missing: run tools/prepare-aars.sh first" >&2; exit 1; }
RES_DIRS=(src/main/res); PKGS=()
while IFS=: read -r g a v; do
  d="build/aars/$g.$a"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_DIRS+=("$d/res")
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)=$d/R.txt"); fi
done < "build/aars/aar-list.txt"
# aapt1 cannot forward-reference "@id/x" declared later by "@+id/x": declare every @+id up front
mkdir -p "$OUT/aapt1-ids/values"
{ echo '<resources>'; grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${RES_DIRS[@]}" | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'; echo '</resources>'; } > "$OUT/aapt1-ids/values/ids.xml"
RES_DIRS+=("$OUT/aapt1-ids"); RES_ARGS=(); for r in "${RES_DIRS[@]}"; do RES_ARGS+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages com.talnetor.libbielibrary \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -J "$GEN" -F "$OUT/res.apk" --output-text-symbols "$OUT"
# Robolectric 4.18.1 reads these 3 keys (DefaultManifestFactory) from /com/android/tools/test_config.properties
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$OUT/res.apk
android_custom_package=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
EOP
java tools/GenR.java "$OUT/R.txt" "$GEN" "${PKGS[@]}"
echo "aapt: R.java for app + ${#PKGS[@]} library packages; $OUT/res.apk"
