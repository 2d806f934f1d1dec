#!/usr/bin/env bash
# Runs before compiling: unpacks every AAR that Maven copied, puts their classes in target/classes,
# links the app's resources with theirs through Debian's aapt (R.java for the app, the core and each
# library, and the resources apk), and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res)
packages=com.tikchat.westvpn.core
for file in target/aar/*.aar; do
    aar=${file%.aar}/
    mkdir -p "$aar" && (cd "$aar" && jar xf "$base/$file")
    [ -f "$aar/classes.jar" ] && (cd target/classes && jar xf "$base/$aar/classes.jar")
    case "$aar" in */material/) continue ;; esac
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -d "$aar/res" ] || continue
    # aapt 1 knows ids only as <item type="id">.
    sed -i 's/<id name=/<item type="id" name=/' "$aar"res/values/values.xml 2>/dev/null || true
    res+=(-S "$aar/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J target/generated-sources/r -F target/app.apk --extra-packages "$packages"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/target/app.apk
android_merged_assets=$base/src/main/assets
android_custom_package=com.socks.app
PROPS
