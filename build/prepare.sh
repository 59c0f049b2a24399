#!/usr/bin/env bash
# Runs in generate-sources (see pom.xml):
#  1. copies src/main/java less the files listed in build/excluded.txt to target/filtered-sources
#     (kotlin-maven-plugin has no excludes);
#  2. puts each AAR's classes (classes.jar and libs/*.jar) on the class path: target/classes for the app's,
#     target/test-classes for those only the tests bring;
#  3. makes R.java and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' res
#     (and assets);
#  4. tells Robolectric where the manifest and the resources are.
set -euo pipefail
pkg=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/filtered-sources && mkdir -p $t/filtered-sources
(cd src/main/java && find . -type f | sed 's|^\./||' | { grep -vxF -f ../../../build/excluded.txt || true; } \
  | xargs -r -d "\n" cp --parents -t ../../../$t/filtered-sources)

unpack() { # aar dir, classes dir, res dir
  local aar=$1 out=$2 name
  name=$(basename "$aar" .aar)
  local x=$t/aar/x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  fi
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; }
  done
  return 0
}
mkdir -p $t/classes $t/test-classes
res=() extra=()
for a in $t/aar/main/*.aar; do
  unpack "$a" $t/classes
  x=$t/aar/x/$(basename "$a" .aar)
  [ -d "$x/res" ] && res+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then
    extra+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for a in $t/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" $t/test-classes
done

mkdir -p $t/generated-sources/r
# aapt takes one assets folder: the app's and the AARs' (e.g. the icon fonts) merged
rm -rf $t/assets && mkdir -p $t/assets
for x in $t/aar/x/*/assets src/main/assets; do [ -d "$x" ] && cp -r "$x"/. $t/assets/; done
assets=(-A $t/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
find $t/generated-sources/r -name Manifest.java -delete  # the app's Manifest.java is in src

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$pkg
PROPS
