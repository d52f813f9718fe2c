#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs, builds R and the resource table with aapt,
# and writes the config that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar r-gen && mkdir -p aar r-gen classes test-classes/com/android/tools
res_args=() packages=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # Debian's aapt predates these AARs: old id syntax, and lStar (API 31) is not in its framework-res.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J r-gen -F resources.apk
javac -nowarn -d classes $(find r-gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.apk
android_custom_package=com.pridevio.Capstone_School
EOF
