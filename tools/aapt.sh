#!/usr/bin/env bash
# The build's resource step, run by Maven in generate-sources with the target folder as argument.
# - Each AAR that Maven copied (target/aars/main, target/aars/test) is unpacked; its classes.jar and
#   libs/*.jar go to target/classes (main) or target/aars/test-classes (tests only), so that they are
#   on the compile and test class path.
# - Debian's aapt makes R.java for com.obletec.howler and each AAR's package from the app's res/
#   and the AARs' res/, and the resource apk (with assets) that Robolectric loads; the app's own
#   resources win over the libraries'.
# - BuildConfig takes the manifest's version; FLAVOR is the one flavor the app is built as.
# - com/android/tools/test_config.properties tells Robolectric where the manifest and apk are.
set -euo pipefail
target=$(cd "${1:-target}" && pwd)
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# Unpacks an .aar next to itself and its classes into the given folder; prints the unpacked folder.
unpack_aar() {
  local aar=${1%.aar} into=$2
  rm -rf "$aar" && mkdir -p "$aar" "$into"
  unzip -qo "$1" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$into" 2> /dev/null
  done
  echo "$aar"
}

res_args=(-S "$root/src/main/res")
packages=()
for file in "$target"/aars/main/*.aar; do
  aar=$(unpack_aar "$file" "$target/classes")
  if [[ -d $aar/res ]] && [[ -n $(ls -A "$aar/res") ]]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
for file in "$target"/aars/test/*.aar; do
  unpack_aar "$file" "$target/aars/test-classes" > /dev/null
done

assets=()
[[ -d $root/src/main/assets ]] && assets=(-A "$root/src/main/assets")
generated=$target/generated-sources/r
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$generated" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app keeps its own com.obletec.howler.Manifest in src/main/java.
rm -f "$generated/com/obletec/howler/Manifest.java"

manifest_attribute() {
  sed -n "s/.*android:$1=\"\([^\"]*\)\".*/\1/p" "$root/src/main/AndroidManifest.xml" | head -n 1
}
cat > "$generated/com/obletec/howler/BuildConfig.java" <<EOF
package com.obletec.howler;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obletec.howler";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = $(manifest_attribute versionCode);
    public static final String VERSION_NAME = "$(manifest_attribute versionName)";
}
EOF

config=$target/aars/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.obletec.howler
EOF
