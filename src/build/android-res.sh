#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin, puts their classes into target/classes,
# and runs Debian's aapt (Android 10, aapt1) over app res + library res.
# args: <target dir> <basedir> <framework-res.apk> <java.home>
set -euo pipefail
TARGET=$1; BASEDIR=$2; FRAMEWORK_RES=$3; JAR="$4/bin/jar"
AARFILES="$TARGET/aar-files"; AARS="$TARGET/aars"; GEN="$TARGET/generated-sources/r"; OUT="$TARGET/android"
rm -rf "$AARS" "$GEN" "$OUT"; mkdir -p "$AARS" "$GEN" "$OUT" "$TARGET/classes"
RES_ARGS=(); PKGS=()
for aar in "$AARFILES"/*.aar; do
  d="$AARS/$(basename "$aar" .aar)"; mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$TARGET/classes" && "$JAR" xf "$j" && rm -f META-INF/MANIFEST.MF)
  done
  if [ -d "$d/res" ]; then
    # aapt1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar is API 31 and missing from the API 29 framework-res.apk: turn it into a
    # never-set app attr with the same R field name (ColorStateListItem_android_lStar)
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
