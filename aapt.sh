#!/bin/sh
# usage: sh aapt.sh <android-all.jar>       (run by exec-maven-plugin in generate-sources)
# Needs: apt-get install aapt android-framework-res  (aapt 1, framework resources of API 29), a JDK (javap).
# 1. target/framework-ext.apk: the public attrs and colors that API 30-35 added, with their real IDs taken
#    from android-all's android.R, as a second "android" package next to Debian's API-29 framework-res.apk
#    (lets aapt compile AARs that use android:lStar, @android:color/system_neutral1_1000, ...)
# 2. R.java for com.selrivio.traklink and, via --extra-packages, for com.selrivio.trackingm.engine,
#    com.lorvizo.trackingm.tracker.core and every library package that has resources, except
#    androidx.cardview (its R.java is a committed file), into target/generated-sources/aapt
# 3. target/resources.ap_ (resources.arsc + compiled res + manifest) for Robolectric (test_config.properties)
set -eu
cd "$(dirname "$0")"
ANDROID_ALL=$1
FW=/usr/share/android-framework-res/framework-res.apk
EXT=target/framework-ext
OUT=target/generated-sources/aapt

if [ ! -s "$EXT.apk" ]; then
  rm -rf "$EXT"; mkdir -p "$EXT/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXT/AndroidManifest.xml"
  aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' > "$EXT/have.txt"
  javap -constants -cp "$ANDROID_ALL" 'android.R$attr' 'android.R$color' \
  | awk 'NR == FNR { have[$1 " " $2] = 1; next }
    /^public final class android.R\$/ { split($4, c, "$"); type = c[2]; next }
    $3 != "final" || $4 != "int" || $6 != "=" { next }
    { name = $5; id = $7; sub(/;$/, "", id) }
    (type " " name) in have { next }
    type == "attr"  { printf "<attr name=\"%s\"/>\n", name }
    type == "color" { printf "<color name=\"%s\">#00000000</color>\n", name }
    { printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id }' "$EXT/have.txt" - \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$EXT/res/values/public.xml"
  aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT.apk"
fi

# aapt 1 rejects some forms that aapt2-built AARs contain; rewrite them in the unpacked copies:
#   <id name="x"/>                        -> <item type="id" name="x"/>
#   <attr format="f" name="android:x"/>    -> <attr name="android:x"/>  (format on a framework attr)
#   <dimen name="x">30%</dimen>            -> <item name="x" type="dimen" format="fraction">30%</item>
#   "@id/x" (forward reference, layouts..) -> "@+id/x"
find target/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find target/aar -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

RES=""
PKGS="com.selrivio.trackingm.engine:com.lorvizo.trackingm.tracker.core"
while read -r d; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  # a library that has resources (non-empty R.txt) reads them through its own R class
  if [ -s "$d/R.txt" ]; then
    P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ "$P" = androidx.cardview ] || PKGS="$PKGS:$P"
  fi
done < target/aar/aars.txt

rm -rf "$OUT"; mkdir -p "$OUT"
# -S order = priority: the app first, then the AARs, each before its dependencies
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $RES \
  -I "$FW" -I "$EXT.apk" \
  -J "$OUT" --extra-packages "$PKGS" \
  -F target/resources.ap_
