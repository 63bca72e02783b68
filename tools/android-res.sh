#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# has copied every AAR of the build into target/aars. Usage: android-res.sh BASEDIR TARGETDIR
#        [PACKAGE: only needed if the manifest has no package attribute (AGP 8 "namespace")]
# It makes:
#  - target/classes: the classes of each AAR (classes.jar and libs/*.jar), so that they are
#    on Kotlin's compile class path and on Surefire's test class path
#  - target/generated-sources/r: R.java for the app and for each library whose code uses its R
#  - target/android/resources.ap_: app + AAR resources linked by aapt
#  - target/test-classes/com/android/tools/test_config.properties: tells Robolectric where they are
set -euo pipefail
shopt -s nullglob
base=$1 out=$2
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "android-res.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
manifest=$base/src/main/AndroidManifest.xml
pkg_of() { sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$1"; }
mkdir -p "$out/android"
if [ -z "$(pkg_of "$manifest")" ]; then   # aapt1 and Robolectric need it in the manifest
  sed "0,/<manifest\b/s//<manifest package=\"${3:?no package attribute in $manifest: pass PACKAGE}\"/" \
    "$manifest" > "$out/android/AndroidManifest.xml"
  manifest=$out/android/AndroidManifest.xml
fi

rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() extra=()
for f in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do   # keep META-INF/*.kotlin_module: Kotlin needs them
    unzip -qo "$j" -d "$out/classes" || [ $? -eq 1 ]   # 1: warnings only (e.g. an empty jar)
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt is aapt1 of Android 10: no <id name=".."/> shorthand, no android:lStar (API 31)
    { grep -rlE '<id name=|"android:lStar"' "$d/res" || true; } | xargs -r sed -i \
      -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g'
    res+=(-S "$d/res")
  fi
  p=$(pkg_of "$d/AndroidManifest.xml")
  # the library's own R class is not in its classes.jar: generate it if its code refers to it
  # (grep -c, not -q: -q stops early, unzip gets SIGPIPE and pipefail calls it a miss)
  if [ -n "$p" ] && unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$" >/dev/null; then extra+=("$p"); fi
done

opts=()
[ -d "$base/src/main/res" ] && opts+=(-S "$base/src/main/res")   # the first -S wins over later ones
opts+=("${res[@]}")
[ -d "$base/src/main/assets" ] && opts+=(-A "$base/src/main/assets")
[ ${#extra[@]} -gt 0 ] && opts+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay -M "$manifest" "${opts[@]}" -I "$fw" \
  --custom-package res -J "$out/generated-sources/r" -F "$out/android/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/android/resources.ap_
android_custom_package=$(pkg_of "$manifest")
EOF
