#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path,
# and has Debian's aapt compile the app's and the AARs' resources into R classes and a resource apk.
set -e
T=target; rm -rf $T/tmp; mkdir -p $T/tmp $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P="com.alvario.easyview.app:com.alvario.easyview.main:com.alvario.easyview.o:com.alvario.easyview.res:com.alvario.easyview.resource"
for f in $T/aar/*.aar; do
  n=$(basename $f .aar); d=$T/aarx/$n; mkdir -p $d; (cd $d && unzip -qo ../../../$f)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../aarx/$n/classes.jar)
  if [ -d $d/res ]; then
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#' $d/res/values/values.xml 2>/dev/null || true
    S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $P
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alvario.easyview
EOT
