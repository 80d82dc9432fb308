#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): takes the classes out of every AAR
# dependency and packages the app's resources with aapt for Robolectric.
# Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$(realpath -m "$1") framework=$2
aars=$target/aar
rm -rf "$aars" "$target/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/r"
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  mkdir -p "$aars/$name"
  (cd "$aars/$name" && jar xf "$file")
  out=$target/classes
  case $name in monitor-*|espresso-*) out=$target/test-classes ;; esac
  for jar in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
  done
done
# Library code reads its own R classes; aapt makes them from the libraries' res.
# This aapt links against API 29 and can't read androidx.core's android:lStar.
sed -i '/android:lStar/d' "$aars"/core-[0-9]*/res/values/values.xml
libraries=()
for name in work-runtime media3-session media core startup-runtime; do
  libraries+=(-S "$(ls -d "$aars/$name"-[0-9]*)/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libraries[@]}" \
  -A src/main/assets -I "$framework" -J "$target/r" -F "$target/resources.ap_" \
  --extra-packages androidx.work:androidx.media3.session:androidx.media:androidx.core:androidx.startup
rm -rf "$target/r/com"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
