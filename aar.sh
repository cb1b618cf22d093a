#!/usr/bin/env bash
# Run by Maven: unpacks the AARs into target/classes; aapt makes R and the resources, app.ap_.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=()
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf ../"${aar#aar/}")
  [ -f "$d/classes.jar" ] && (cd classes && jar xf ../"$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf classes/META-INF
IFS=:
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "${pkgs[*]}" -J generated-sources/r -F app.ap_
