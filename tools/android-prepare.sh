#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources (see pom.xml).
# 1. Unzips each AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#    into target/aars/<name>/ and explodes its classes.jar (and libs/*.jar) into
#    target/classes (main) or target/test-classes (test-only AARs such as androidx.test:monitor).
# 2. Runs Debian's aapt: R.java for the manifest package, the extra packages given as $3,
#    and every AAR's own package; plus target/resources.ap_ for Robolectric.
# Usage: android-prepare.sh <basedir> <builddir> <extra-packages, colon separated>
set -euo pipefail
BASEDIR=$1; BUILD=$2; EXTRA=${3:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
for t in "$AAPT" unzip; do
  command -v "$t" >/dev/null || { echo "$t not found: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

explode() {  # $1 = aar dir, $2 = classes dir
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$BUILD/aars/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -q -o "$j" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]   # 11: jar holds only META-INF
    done
  done
}
rm -rf "$BUILD/aars"
explode "$BUILD/aar-files/main" "$BUILD/classes"
explode "$BUILD/aar-files/test" "$BUILD/test-classes"

GEN=$BUILD/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
res=(-S "$BASEDIR/src/main/res")     # first -S wins over the later (library) ones
pkgs=$EXTRA
for f in "$BUILD"/aar-files/main/*.aar; do
  [ -e "$f" ] || continue
  d=$BUILD/aars/$(basename "$f" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=${pkgs:+$pkgs:}$p
done
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${res[@]}" "${assets[@]}" \
  ${pkgs:+--extra-packages "$pkgs"} \
  -J "$GEN" \
  -F "$BUILD/resources.ap_"
