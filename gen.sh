#!/bin/sh
# generate-sources: AAR classes -> class paths, R.java + resources.ap_ by aapt v1, Robolectric's test_config.properties
set -e
cd "$(dirname "$0")"; T=$PWD/target
mkdir -p $T/classes $T/robolectric-cp/com/android/tools $T/generated-sources/r
for a in $T/aar-test/*.aar; do unzip -qo "$a" -d ${a%.aar} && unzip -qo ${a%.aar}/classes.jar -d $T/robolectric-cp; done
S=; P=
for a in $T/aar/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d $d
  unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  # extra R package only for libraries whose classes use their own R
  unzip -p $d/classes.jar | grep -aqF "$(echo $p | tr . /)/R\$" && P="$P:$p"
done
# assets: the app's, and the tests' own (the resources apk serves Robolectric only)
A=; for d in src/main/assets src/test/assets; do [ -d $d ] && A="$A -A $d"; done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $S $A -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages ${P#:}
cat > $T/robolectric-cp/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivorio.dev241078.app226431
P
