#!/usr/bin/env bash
# Unpacks each AAR copied to target/aars, puts its classes on the class path (target/classes),
# and makes R (app, the own library packages and each AAR's package) and the resource table with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
out=target; classes=$out/classes; gen=$out/generated-sources/r
mkdir -p $classes $gen $out/aar
res=(); pkgs=com.lanmetro.base.ui:com.lanmetro.base.wrapper:com.zendavel.helpdesk:com.lanmetro.customerportallibrary
for a in $out/aars/*.aar; do
  n=$(basename "$a" .aar); d=$out/aar/$n
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages $pkgs -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
