#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aar-files, puts their classes into target/classes, and makes every R class and the
# resource package (target/app.ap_) with Debian's aapt. Robolectric finds them through
# com/android/tools/test_config.properties on the test class path.
set -euo pipefail
T=target
rm -rf $T/aars && mkdir -p $T/aars $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
done
# aapt 10 knows neither android:lStar (API 31) nor the short <id name="x"/> form.
find $T/aars -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
pk=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aars/*/AndroidManifest.xml | sort -u | paste -sd:)
res=()
for r in src/main/res $T/aars/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$pk" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.cymeno.englishkamera\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
