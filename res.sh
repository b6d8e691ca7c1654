#!/bin/sh
# The part of Gradle's Android build that Maven lacks: unpacks the AARs that copy-dependencies put in target/aar,
# links the resources with Debian's aapt into R and a resource apk, and tells Robolectric where they are.
set -e
C=node_modules/@capacitor/android/capacitor/src/main
S="-S src/main/res -S $C/res"
P=com.getcapacitor.android
mkdir -p target/classes/com/android/tools target/r target/assets
for a in target/aar/*.aar; do
  d=${a%.aar}
  mkdir -p $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt 1 rejects three forms that the newer aapt2 takes
find target/aar -path '*/res/values*/*.xml' | xargs sed -i -E \
  -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
find target/aar -path '*/res/layout*/*.xml' | xargs sed -i 's#"@id/#"@+id/#g'
aapt package -f -m --auto-add-overlay -J target/r -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P -F target/app.apk
cp -r $C/assets/* src/main/assets/* target/assets/
cat > target/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_merged_assets=$PWD/target/assets
android_custom_package=fr.cyvitia.anthropovizapp
END
