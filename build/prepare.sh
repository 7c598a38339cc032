#!/usr/bin/env bash
# Prepares the sources and resources that Maven compiles (called by pom.xml in generate-sources):
#  1. copies src/main/java and stubs/ into target/src-in, less the files named in build/out-of-build.txt
#     (paths relative to src/main/java, or stubs/...);
#  2. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, so that they are on the class path;
#  3. runs Debian's aapt on src/main/res and the AARs' res/ to make R.java and the resource apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
# BUILD_DIR and OUT_LIST may point a trial build elsewhere (see README)
T=${BUILD_DIR:-target}
LIST=${OUT_LIST:-build/out-of-build.txt}
ROOT=$PWD
# classes are compiled anew each time: no class of a file that is now left out may stay behind
rm -rf $T/src-in $T/classes && mkdir -p $T && T=$(cd $T && pwd) && mkdir -p $T/src-in $T/classes $T/test-classes/com/android/tools
grep -v '^\s*#' "$LIST" | sed '/^\s*$/d' | sed 's/\s*#.*$//' > $T/out-of-build.lst || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | grep -vxF -f $T/out-of-build.lst || true) > $T/in-build.lst
(cd src/main/java && tar cf - -T $T/in-build.lst) | (cd $T/src-in && tar xf -)
if [ -d stubs ]; then
  (cd stubs && find . -type f | sed 's|^\./||' | grep -vxF -f <(sed -n 's|^stubs/||p' $T/out-of-build.lst) || true) > $T/stubs-in.lst
  (cd stubs && tar cf - -T $T/stubs-in.lst) | (cd $T/src-in && tar xf -)
fi

# AARs: each unpacked once into target/aars/<group.artifact-version>/, its classes into target/classes
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    # this aapt reads ids only as <item type="id">
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # nor the API 31 attribute android:lStar (newer androidx.core colour lists)
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g; /<item name="android:lStar">/d' {} +
  fi
done
for d in $T/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done; fi
done

# Resources: the app's first, then each AAR's res/ (overlays), R for the app and the libraries' packages
RES=(-S src/main/res)
PKGS=()
for d in $T/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$( (cat build/r-packages.txt 2>/dev/null || true) | sed "/^\s*$/d" | tr "\n" ":")
EXTRA="$EXTRA$(IFS=:; echo "${PKGS[*]:-}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/src-in -F $T/resources.ap_ --extra-packages "${EXTRA%:}" \
  --min-sdk-version 24 --target-sdk-version 34
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.snetconnect.mobile6
P
echo "prepare: $(wc -l < $T/in-build.lst) files in the build, $(wc -l < $T/out-of-build.lst) out"
