#!/usr/bin/env bash
# Maven runs this in generate-sources. It fetches Capacitor's Android library from npm, unpacks the
# AARs that Maven copied to target/aar (their classes into target/classes, since Maven puts no AAR
# on a class path), links every resource with Debian's aapt against framework-res.apk into
# target/resources.ap_ (with the manifest and Capacitor's assets), makes R for the app and each
# library package, and points Robolectric at the linked resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=$T/npm/node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm install --prefix $T/npm --no-save --no-audit --no-fund "@capacitor/android@$1" >/dev/null

rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  dir=$T/aar-res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R classes for these two packages are in src/main/java.
rm $T/generated-sources/r/com/drateto/app/R.java $T/generated-sources/r/androidx/coordinatorlayout/R.java
echo "android_resource_apk=$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
