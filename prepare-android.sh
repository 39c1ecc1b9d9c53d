#!/bin/sh
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in target/aar into
# target/classes, makes R and target/resources.ap_ from src/main/res with Debian's aapt, and builds
# the stand-in for the native library voiceRecog (an empty one: see stubs/voice/decoder).
set -e
cd target
rm -rf aar-res && mkdir -p aar-res classes native generated-sources/r
res=""
for a in aar/*.aar; do
  d=aar-res/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    # aapt 1 refuses <id name="..."/> and the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  -J generated-sources/r -F resources.ap_ \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.core.viewtree:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.room:androidx.savedstate:androidx.startup:androidx.work:com.permissionx.guolindev
: > native/voiceRecog.c
gcc -shared -fPIC native/voiceRecog.c -o native/libvoiceRecog.so
