#!/usr/bin/env bash
# Called by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/aar
# (test-only ones in target/test-aar), puts their classes on the class path, links all resources
# with Debian's aapt against framework-res.apk, and tells Robolectric where the linked apk is.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-x"

unpack() { # $1 = folder of copied AARs, $2 = where their classes go
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      unzip -qo "$aar" -d "$d"
      # resource XML that aapt1 rejects
      find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e \
        's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g; s#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="$1"#g' {} + 2>/dev/null || true
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} + 2>/dev/null || true
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
}
RES=(); PKGS=()
unpack "$T/aar" "$T/classes"
LIBRES=("${RES[@]}"); LIBPKGS=("${PKGS[@]}")
unpack "$T/test-aar" "$T/test-classes"

EXTRA=$(IFS=:; echo "${LIBPKGS[*]}")
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${LIBRES[@]}" --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  cat "$T/aapt.log"; exit 1
fi
# the committed R.java is the app's R
rm -f "$T/generated-sources/r/com/aldenia/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.aldenia.app
PROPS
