#!/usr/bin/env bash
# Android build steps for Maven (exec-maven-plugin, phase generate-sources, cwd = project dir).
# Input: AAR files copied by maven-dependency-plugin into target/aars/{main,test}/*.aar
#  1. unzip each AAR into target/aars/x/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (main AARs) or target/test-classes (test-only AARs)
#  2. Debian aapt: compile app + AAR resources into target/resources.ap_ and R.java for the app
#     package and every AAR package with a non-empty R.txt (--extra-packages)
#  3. write target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
PKG="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
  echo "android-prep: installing aapt android-framework-res unzip" >&2
  (export DEBIAN_FRONTEND=noninteractive; apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip) >&2
fi
X=$T/aars/x
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in $T/aars/$scope/*.aar; do
    # the test copy holds every AAR (dependency:copy-dependencies can't exclude compile scope): skip main ones
    [ $scope = test ] && [ -f "$T/aars/main/$(basename "$aar")" ] && continue
    d=$X/$scope/$(basename "$aar" .aar)
    [ -f "$d/.done" ] && [ "$d/.done" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'; done
    # aapt 1 predates the <id name="x"/> shorthand written by newer AGP: rewrite to <item type="id" .../>;
    # Debian's framework-res.apk is API 29 and lacks android:lStar (API 31), used in core's ColorStateListItem styleable
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    touch "$d/.done"
  done
done
RES=(-S src/main/res); EXTRA=()
for d in $X/main/*/ $X/test/*/; do
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then RES+=(-S "${d%/}/res"); fi
  if [ -s "$d/R.txt" ]; then EXTRA+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
  -A src/main/assets -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_
set +x
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
P
