#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied to target/aars (classes into
# target/classes, androidx.test monitor into target/test-aar-classes), links the app's and the AARs'
# resources with Debian's aapt into target/res.apk plus R classes, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target; X=$T/aar-x; GEN=$T/generated-sources/aapt
mkdir -p $T/classes $T/test-aar-classes $T/test-classes/com/android/tools
if [ -f $T/res.apk ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aars -newer $T/res.apk)" ]; then exit 0; fi
rm -rf $X $GEN; mkdir -p $X $GEN
S=(); P=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  n=$(basename $a .aar); unzip -q -o $a -d $X/$n
  case $a in */test-aars/*) dest=$T/test-aar-classes;; *) dest=$T/classes;; esac
  for j in $X/$n/classes.jar $X/$n/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $dest -x 'META-INF/*'; done
  if [ -d $X/$n/res ] && [ $dest = $T/classes ]; then
    find $X/$n/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S+=(-S $X/$n/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $X/$n/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $GEN --extra-packages $(IFS=:; echo "${P[*]}") -F $T/res.apk
rm -f $GEN/com/lordalix/worklog/R.java   # the app keeps its own R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lordalix.worklog\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/res.apk" > $T/test-classes/com/android/tools/test_config.properties
