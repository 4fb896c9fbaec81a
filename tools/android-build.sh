#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# the AARs' classes onto the class paths, one aapt run over the app's and the libraries'
# resources (target/resources.ap_, the libraries' R classes), a check that src's R.java keeps
# aapt's ids, and Robolectric's test_config.properties.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/r-gen" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-x" "$t/r-gen" "$t/generated-sources/r"

res=(); pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); d=$t/aar-x/$name
  [ -d "$d" ] && continue  # the test scope lists the runtime AARs again
  out=$t/classes; [[ $aar == */aar/test/* ]] && [ ! -e "$t/aar/main/$name.aar" ] && out=$t/test-classes
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt 1 reads API 29: no <id/> shorthand and no attributes newer than that.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">/d' -e 's/android:lStar="[^"]*"//g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

sed -e 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$framework" -A src/main/assets -J "$t/r-gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"

# src's R.java must hold the ids that aapt gives.
python3 - src/main/java/com/zalnelia/plus/R.java "$t/r-gen/com/zalnelia/plus/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out
src, linked = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: R.java {v:#x}, aapt {linked.get(k, 0):#x}" for k, v in src.items() if linked.get(k) != v]
if bad: sys.exit("R.java and aapt disagree:\n" + "\n".join(bad))
PY
rm "$t/r-gen/com/zalnelia/plus/R.java"
cp -r "$t"/r-gen/* "$t/generated-sources/r/"
# core's code reads the framework attribute's index, which aapt 1 names after the library's own attr.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalnelia.plus
PROPS
