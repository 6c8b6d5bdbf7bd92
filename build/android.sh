#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin in generate-sources):
#  1. copies src/main/java to target/build-src and src/test/java to target/build-test-src, less the paths in
#     build/excluded.txt (test paths there start with test/);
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
rm -rf "$T/build-test-src"; mkdir -p "$T/build-test-src"
[ -d src/test/java ] && cp -r src/test/java/. "$T/build-test-src/"
while IFS= read -r line; do
  line="${line%%#*}"; line="$(echo "$line" | xargs)"
  [ -n "$line" ] || continue
  case "$line" in
    test/*) (cd "$T/build-test-src" && rm -rf ${line#test/}) ;;
    *) (cd "$T/build-src" && rm -rf $line) ;;
  esac
done < build/excluded.txt
# the kotlinx.android.synthetic accessors of a layout come in with the first file that imports them
for d in "$T"/build-src/kotlinx/android/synthetic/main/*/; do
  l=$(basename "$d")
  grep -rqs --include='*.kt' "import kotlinx\.android\.synthetic\.main\.$l\." "$T/build-src/com" "$T/build-src/app" || rm -rf "$d"
done

mkdir -p "$T/classes" "$T/aar-res"
stamp="$T/aar-res/.stamp"
# AAR classes go into target/aar-classes.jar, which the pom's profile aar-classes-jar puts on the class
# path when it exists: kotlinc cannot read nested classes (Outer.Inner) of classes it finds in its own
# output dir (target/classes). On the first build (no jar yet) they are unpacked into target/classes too.
had_jar=0; [ -f "$T/aar-classes.jar" ] && had_jar=1
if [ ! -f "$stamp" ] || [ ! -f "$T/aar-classes.jar" ] || [ "$(ls "$T/aars")" != "$(cat "$stamp")" ]; then
  rm -rf "$T/aar-res"/* "$T/aar-classes"; mkdir -p "$T/aar-classes"; : > "$T/aar-res/packages"
  for aar in "$T"/aars/*.aar; do
    n=$(basename "$aar" .aar); d="$T/aar-res/$n"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x "META-INF/*" -d "$T/aar-classes" 2>/dev/null || true
    # Kotlin finds a library's top-level functions (View.findViewTreeLifecycleOwner, lifecycleScope) through its .kotlin_module.
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$T/aar-classes" 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x "META-INF/*" -d "$T/aar-classes" 2>/dev/null || true; done
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$T/aar-res/packages"
  done
  rm -f "$T/aar-classes.jar"; jar cf "$T/aar-classes.jar" -C "$T/aar-classes" .
  python3 build/aar_res_fix.py "$T/aar-res"
  ls "$T/aars" > "$stamp"
fi
if [ "$had_jar" = 0 ]; then
  cp -r "$T/aar-classes/." "$T/classes/"
else
  # the jar is on the class path: drop copies a first build left in target/classes
  (cd "$T/aar-classes" && find . -name '*.class') | (cd "$T/classes" && xargs -r rm -f) 2>/dev/null || true
fi

res_args=(-S src/main/res)
for r in "$T"/aar-res/*/res; do [ -d "$r" ] && res_args+=(-S "$r"); done
pkgs=$(grep -v '^$' build/r-packages.txt "$T/aar-res/packages" | sed 's/^[^:]*://' | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
# aapt v1 does not know android:lStar (API 31), so the libraries' res lose it; androidx.core still reads
# R.styleable.ColorStateListItem_android_lStar (the host's framework has the attr): it goes back into that styleable
python3 - "$T/generated-sources/r" <<'EOPY'
import os, re, sys
for d, _, fs in os.walk(sys.argv[1]):
    for f in fs:
        p = os.path.join(d, f); s = open(p).read()
        m = re.search(r'int\[\] ColorStateListItem = \{\s*([^}]*)\}', s)
        if not m: continue
        ids = [x.strip() for x in m.group(1).split(',')]; k = sum(x.startswith('0x0101') for x in ids)
        s = s.replace(m.group(1), ', '.join(ids[:k] + ['0x01010647'] + ids[k:]) + '\n        ')
        s = re.sub(r'(ColorStateListItem_\w+ = )(\d+);', lambda n: n.group(1) + str(int(n.group(2)) + (int(n.group(2)) >= k)) + ';', s)
        s = s.replace('public static final int ColorStateListItem_alpha', 'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha' % k, 1)
        open(p, 'w').write(s)
EOPY

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.hifiction.novel.android
EOP
