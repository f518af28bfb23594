#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs onto the class paths, makes R and the resource
# package with Debian's aapt, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar
res=() pkgs=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/classes
    case "$aar" in */test/*) [ -f $t/aars/main/$name.aar ] && continue; dest=$t/test-classes ;; esac
    rm -rf $t/aar/$name && unzip -qo "$aar" -d $t/aar/$name
    for jar in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    if [ $dest = $t/classes ] && [ -n "$(ls -A $t/aar/$name/res 2>/dev/null)" ]; then
        res+=(-S $t/aar/$name/res)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.ixtenia.sleeptimetracker
EOF
