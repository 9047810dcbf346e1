#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars into target/classes, fixes their resources for
# Debian's aapt, has aapt make R and target/resources.ap_, and writes Robolectric's
# test_config.properties. With "drop-compile-only" (process-classes) it takes the compile-only
# classes out of target/classes again.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ "${1:-}" = drop-compile-only ]; then
  ours=$(cd src/main/java && find androidx -name '*.kt' | sed 's/\.kt$//')
  for aar in $T/compile-only/*.aar; do
    jar=$T/unpacked/$(basename "$aar" .aar)/classes.jar
    unzip -Z1 "$jar" '*.class' | while read -r c; do
      base=${c%.class}; base=${base%%\$*}
      grep -qxF "$base" <<<"$ours" || rm -f "$T/classes/$c"
    done
  done
  find $T/classes/androidx/compose -type d -empty -delete 2>/dev/null || true
  exit 0
fi

mkdir -p $T/classes $T/unpacked $T/generated-sources/r $T/test-classes/com/android/tools
# classes.jar (and libs/*.jar) of every AAR into target/classes, once each
for aar in $T/aars/*.aar $T/compile-only/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$T/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && find "$dir/res" -maxdepth 1 -type d -regextype posix-extended \
      -regex '.*-v([3-9][0-9])(-.*)?' -exec rm -rf {} +
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
        s/(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")/$1$2/g;
        s/<dimen name="([^"]*)">(-?[0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
      ' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' 'module-info.class' -d $T/classes 2>/dev/null || true
  done
done

# aapt: R for the app, com.torbera.commons and each AAR's package; the resource package
res_args=(); packages=com.torbera.commons
for dir in $T/unpacked/*/; do
  case "$dir" in */ui-1.1.1/|*/runtime-1.1.1/) continue ;; esac
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
main_res=(); [ -d src/main/res ] && main_res=(-S src/main/res)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${main_res[@]}" "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"

root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.torbera.ventoy_app
EOF
