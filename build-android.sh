#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs, makes R with Debian's aapt, writes
# Robolectric's test config and builds the JNI library libTerminal.so.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/native
res_args=()
packages=()
for f in $T/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    unzip -qo "$f" -d $T/aar/$name
    [ -f $T/aar/$name/classes.jar ] && unzip -qo $T/aar/$name/classes.jar -d $T/classes -x 'META-INF/*'
    if [ -d $T/aar/$name/res ]; then
        res_args+=(-S $T/aar/$name/res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalneto.terminalnative
PROPS
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
make -s -C src/main/cpp OUT="$PWD/$T/native" JAVA_HOME="$JAVA_HOME"
