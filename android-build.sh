#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs are copied to target/aar: installs
# Capacitor from npm, puts the AARs' classes on the class paths, and has Debian's aapt build the
# resource apk and the libraries' R classes. The app's own R stays the one in src.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$capacitor/res")
packages=
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar/"$scope"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$dir/res")
      packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
  done
done
rm -rf target/assets && mkdir -p target/assets target/generated-sources/r
cp -r "$capacitor"/assets/. src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A target/assets -F target/resources.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=com.lanviren.app
END
