#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. copies src/main/java to target/build-src, less the paths in build/excluded.txt;
#  2. unpacks each library AAR (copied to target/aars by maven-dependency-plugin): classes onto the
#     class path (target/classes), res for aapt;
#  3. compiles the resources with Debian's aapt into target/resources.ap_ and the R classes;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/build-src"; mkdir -p "$T/build-src"
cp -r src/main/java/. "$T/build-src/"
while IFS= read -r line; do
  line="${line%%#*}"; line="$(echo "$line" | xargs)"
  [ -n "$line" ] || continue
  (cd "$T/build-src" && rm -rf $line)
done < build/excluded.txt

mkdir -p "$T/classes" "$T/aar-res"
stamp="$T/aar-res/.stamp"
if [ ! -f "$stamp" ] || [ "$(ls "$T/aars")" != "$(cat "$stamp")" ]; then
  rm -rf "$T/aar-res"/*; : > "$T/aar-res/packages"
  for aar in "$T"/aars/*.aar; do
    n=$(basename "$aar" .aar); d="$T/aar-res/$n"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x "META-INF/*" -d "$T/classes" 2>/dev/null || true
    # Kotlin finds a library's top-level functions (View.findViewTreeLifecycleOwner, lifecycleScope) through its .kotlin_module.
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x "META-INF/*" -d "$T/classes" 2>/dev/null || true; done
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$T/aar-res/packages"
  done
  python3 build/aar_res_fix.py "$T/aar-res"
  ls "$T/aars" > "$stamp"
fi

res_args=(-S src/main/res)
for r in "$T"/aar-res/*/res; do [ -d "$r" ] && res_args+=(-S "$r"); done
pkgs=$(grep -v '^$' build/r-packages.txt "$T/aar-res/packages" | sed 's/^[^:]*://' | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.hifiction.novel.android
EOP
