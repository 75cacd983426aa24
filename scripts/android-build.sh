#!/usr/bin/env bash
# Build step Maven runs at generate-sources: unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes on the class path, compiles the app's resources together with the
# libraries' with Debian's aapt (R classes and the resource APK) and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -f "$T/resources.ap_"
rm -rf "$T/aar-unpacked" "$T/lib-res" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/lib-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

packages=()
resdirs=()
unpack() { # $1 aar, $2 class output folder
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/lib-res/$name"
    resdirs+=("$T/lib-res/$name")
  fi
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-classes"; done

# aapt v1 can't read some newer library resource forms: rewrite the unpacked copies
for r in "${resdirs[@]}"; do
  find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$r" -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+)%</dimen>#<item type="dimen" format="fraction" name="\1">\2%</item>#g'
done
# forward @id references in library layouts: declare every id up front
mkdir -p "$T/lib-res/_ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  [ ${#resdirs[@]} -gt 0 ] && grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${resdirs[@]}" | sed -E 's#@\+?id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$T/lib-res/_ids/values/ids.xml"

args=()
for r in "${resdirs[@]}"; do args+=(-S "$r"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^vn\.garrevel\.dongdua$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -S "$T/lib-res/_ids" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_" 2>&1 | grep -v 'nothing matches overlay file' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=vn.garrevel.dongdua
EOF
