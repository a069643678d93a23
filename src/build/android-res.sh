#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before compiling a unit-test build:
# AAR classes onto the class paths, app + library resources linked by aapt2 into one
# resource package with the ids that res/values/public.xml pins, R classes for the
# libraries, and the config file through which Robolectric finds the resources.
# Usage: android-res.sh BASEDIR TARGETDIR APP_PACKAGE
set -euo pipefail
base=$1 target=$2 pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
work=$target/android; rm -rf "$work"; mkdir -p "$work/flat" "$target/classes" "$target/test-classes"
unpack() { # $1 aar dir, $2 class output
  for aar in "$target/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$work/$1/$(basename "$aar" .aar); mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && jar xf "$j" && rm -f META-INF/MANIFEST.MF); fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
libs=() pkgs=()
for d in "$work"/main/*; do
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # framework-res.apk is API 29: it lacks android:lStar, which androidx.core declares
  find "$d/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
  aapt2 compile --dir "$d/res" -o "$work/flat/$(basename "$d").zip"
  libs+=(-R "$work/flat/$(basename "$d").zip")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$target/generated-sources/android-r; rm -rf "$gen"
# framework-res.apk also lacks android:localeConfig (API 33): link a copy without it
sed '/android:localeConfig/d' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt2 link -o "$target/resources.ap_" -I "$fw" --manifest "$work/AndroidManifest.xml" \
  --auto-add-overlay --java "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  "$work/flat/app.zip" "${libs[@]}"
rm "$gen/${pkg//.//}/R.java"   # the app's own R.java is checked in, with the same ids
cfg=$target/test-classes/com/android/tools; mkdir -p "$cfg"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$target/resources.ap_" "$base/src/main/AndroidManifest.xml" "$pkg" > "$cfg/test_config.properties"
