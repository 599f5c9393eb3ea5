#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from the project root by the pom with JDK
# set to the Java home: unpacks the AARs (classes into target/classes, test-scope ones into
# target/test-classes), links the resources with Debian's aapt into R and an .ap_ for Robolectric,
# and builds the engine's shared library with gcc.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native

res=() packages=()
for scope in main test; do
  [ "$scope" = main ] && classes=$T/classes || classes=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/*'
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # Debian's aapt is API 29's: it knows no <id> element and no android:lStar.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads ColorStateListItem_android_lStar on SDK 31 and up; point it at lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' {} +

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.project.eternalflow
PROPS

gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -Istubs \
  src/main/cpp/*.c stubs/aaudio/*.c -o $T/native/libeternalflow.so -lpthread -lm
