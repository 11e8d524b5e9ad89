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
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # androidx.core names the framework attribute android:lStar (API 31), unknown to the API 29 framework-res that aapt
    # links against: drop it from the styleable; R below aliases it to the library's own lStar attribute.
    [ -f "$d/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs=$pkgs:$p
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages $pkgs -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
r=$gen/androidx/core/R.java
grep -q ColorStateListItem_android_lStar $r || sed -i 's/^\( *\)public static \(final \)\?int ColorStateListItem_lStar *= *\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' $r
