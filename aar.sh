#!/usr/bin/env bash
# Unpacks the AARs into target/classes and links all resources into target/app.apk for Robolectric.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for a in dependency/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  # Debian's aapt 1 rejects these forms.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g; s|</id>|</item>|g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -type f -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# R.java stays the app's R, so aapt's goes to a throwaway package.
aapt p -f -m -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  "${res[@]}" --auto-add-overlay -F app.apk -J gen --custom-package aapt.app --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -encoding UTF-8 -d classes $(find gen -name R.java)
