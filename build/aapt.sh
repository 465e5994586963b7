#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources). maven-dependency-plugin has copied the AARs to
# target/aar; this unpacks each, puts their classes into target/classes (Maven puts no AAR on a class
# path), makes their resources readable for Debian's aapt (v1) and runs aapt once:
# R.java for the app and every library package, the resource table that Robolectric loads
# (test_config.properties), and BuildConfig as the Android build of the free flavour would write it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; GEN=$T/generated-sources/aapt
res_args=(-S src/main/res); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -f "$d/.done" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d" && unzip -qo "$d/classes.jar" -d $T/classes -x META-INF/MANIFEST.MF
    # aapt2-only forms in library resources
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    touch "$d/.done"
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
rm -rf $GEN && mkdir -p $GEN/su/selralia/forestplaces
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $GEN -F $T/resources.ap_
cat > $GEN/su/selralia/forestplaces/BuildConfig.java <<'JAVA'
package su.selralia.forestplaces;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "su.selralia.forestplaces.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
}
JAVA
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=su.selralia.forestplaces
PROPS
