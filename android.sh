#!/bin/bash
# Build step Maven can't do alone: unpack the AARs that maven-dependency-plugin copied into
# target/aars onto the class paths, then let aapt make R.java and the resource apk, and point
# Robolectric at them. Run by exec-maven-plugin in generate-sources; $1 is the R.java folder.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$1"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$1"
res=() pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar) x="$T/aar-x/$name"
  unzip -qo "$aar" -d "$x"
  out="$T/classes"
  [ -e "$T/aars/main/$name.aar" ] || out="$T/test-classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -e "$T/aars/main/$name.aar" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  # androidx AARs define the support library's attrs again; their R classes still come out.
  [[ $name == androidx.* ]] || { [ -d "$x/res" ] && res+=(-S "$x/res"); }
done
rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/test-classes/META-INF/MANIFEST.MF
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -0 arsc -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I "$FRAMEWORK" -J "$1" -F "$T/resources.ap_" --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=lib.codemind.com.chiragaccounting
EOF
