#!/bin/bash
# Unpacks the AARs (their classes into target/classes) and links the app's, Capacitor's and the
# libraries' resources with Debian's aapt: an R class for each package and the apk Robolectric reads.
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets
mkdir -p $t/aar $t/classes $t/generated-sources/r
cp -r src/main/assets/. $t/assets/
cp $cap/assets/native-bridge.js $t/assets/
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # aapt 1 can't read their <id name=".."/> tags: the ids they need are in the app's own res.
    case $aar in *lifecycle-runtime-*|*lifecycle-viewmodel-2*|*savedstate-*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -m -J $t/generated-sources/r -F $t/app.apk
