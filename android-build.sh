#!/bin/sh
# Builds the Android parts of one app module, run from its folder by Maven:
# unpacks its AARs, makes R and the resource APK with aapt, compiles its JNI library with gcc
# (after any stub libraries it links against) and tells Robolectric where the resources are.
# Usage: android-build.sh JAVA_HOME PACKAGE LIBRARY [STUB.c ...]
set -e
jdk=$1 pkg=$2 lib=$3
shift 3
t=$PWD/target
mkdir -p $t/gen $t/classes $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf $d && unzip -qo $a -d $d
    if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $t/classes -x 'META-INF/*'; fi
done
aapt package -f -m -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res \
    -S $t/aar/appcompat-v7/res -S $t/aar/support-compat/res \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat -F $t/resources.ap_
links=
for s in "$@"; do
    n=$(basename $s .c)
    gcc -shared -fPIC -O2 -o $t/$n.so $s
    links="$links -L$t -l${n#lib}"
done
gcc -shared -fPIC -O3 -pthread -I$jdk/include -I$jdk/include/linux -o $t/lib$lib.so src/main/jni/$lib.c \
    $links -Wl,-rpath,'$ORIGIN'
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    $t/resources.ap_ $PWD/src/main/AndroidManifest.xml $pkg > $t/test-classes/com/android/tools/test_config.properties
