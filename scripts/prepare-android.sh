#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes, androidx.test:monitor in
# target/test-classes), makes R and the resource file with Debian's aapt, and writes what Robolectric,
# the tests and the server stand-in read: test_config.properties, a hosts file, a key and trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res_dirs=()
packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # Debian's aapt reads neither the <id name="x"/> shorthand, <macro> nor API 31's android:lStar.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<macro /d' -e '/<attr name="android:lStar"/d' {} +
        fi
        dest=$t/classes
        case $name in monitor-*) dest=$t/test-classes ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    case $name in monitor-*) ;; *) packages+=("$package") ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" -I "$framework" \
    -J $t/generated-sources/r -F $t/resources.ap_
# core reads ColorStateListItem_android_lStar (API 31) only to ask whether it is set: point it at the
# library's own lStar, which it falls back to anyway.
find $t/generated-sources/r -name R.java -exec sed -i -E \
    's/( *public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evdazo.blocmanagernetsms
EOF

# The two servers the app calls are the stand-in in stubs/, on this machine.
printf '127.0.0.1 www.sms-server.example updates.example\n' > $t/hosts
if [ ! -f $t/truststore.p12 ]; then
    keytool -genkeypair -keystore $t/stub.p12 -storetype PKCS12 -storepass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.sms-server.example \
        -ext SAN=dns:www.sms-server.example,dns:updates.example >/dev/null 2>&1
    keytool -exportcert -keystore $t/stub.p12 -storepass changeit -alias stub -file $t/stub.crt >/dev/null 2>&1
    keytool -importcert -noprompt -keystore $t/truststore.p12 -storetype PKCS12 -storepass changeit \
        -alias stub -file $t/stub.crt >/dev/null 2>&1
fi
rm -rf $t/stub-data
cp -r stubs/data $t/stub-data
