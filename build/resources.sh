#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes), and links their resources with the app's
# through Debian's aapt, which writes R for the app and for each library package, and the resource
# APK that Robolectric reads. Rewrites touch only the unpacked copies under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/r $t/lib
args=(-S src/main/res)
pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/lib/$name
  rm -rf "$d"
  unzip -q -o "$aar" -d "$d"
  # -n: the build's own classes of the same name (compiled later) are kept on rebuilds.
  if [ -f "$d/classes.jar" ]; then unzip -q -n "$d/classes.jar" -d $t/classes; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  case $name in
    # Their res hold only the <id name=.../> shorthand that aapt v1 rejects: the app declares those ids.
    lifecycle-runtime-android-*|lifecycle-viewmodel-android-*|savedstate-*) continue ;;
  esac
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
done
# aapt v1 knows no <macro>: expand material's macros in place.
m=$(ls -d $t/lib/material-*/res)
perl -0777 -i -pe '
  BEGIN { local $/; open my $f, "<", "'"$m"'/values/values.xml"; my $v = <$f>;
          %mac = $v =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g; }
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  1 while s/\@macro\/([\w.]+)/$mac{$1}/g;
  s/<dimen name="m3_fab_corner_size">30%<\/dimen>/<item name="m3_fab_corner_size" type="dimen" format="fraction">30%<\/item>/;
' $(grep -rl -e '<macro' -e '@macro/' -e 'm3_fab_corner_size">30%' "$m")
# constraintlayout redeclares framework attrs with a format, which aapt v1 calls "already defined".
perl -i -pe 's/<attr format="[^"]*" (name="android:(alpha|translation[XYZ])")/<attr $1/g' $t/lib/constraintlayout-*/res/values/values.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
  --extra-packages "$extra"
