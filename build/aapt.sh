#!/bin/bash
# Android build steps that Maven has no plugin for, run by pom.xml at generate-sources:
# unpack the AARs (classes into target/classes, test-scope ones into target/test-classes), run aapt v1 for
# R.java and the resources file that Robolectric loads, and make the server stand-in's certificate and hosts file.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# Each AAR once, in Maven's order
main=$(cat $T/main-deps.txt; echo)
res=()
packages=()
unpack() # aar, classes directory
{
    local dir=$T/aar/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'module-info.class' 'META-INF/versions/*' 2>/dev/null
        done
        if [ -d "$dir/res" ]; then
            # Spellings aapt v1 refuses
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]+" name="(android:[^"]+)"#<attr name="\1"#g' {} +
            find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
        fi
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
    return 0
}
for jar in ${main//:/ }; do
    [[ $jar == *.aar ]] && unpack "$jar" $T/classes
done
tests=$(cat $T/test-deps.txt; echo)
for jar in ${tests//:/ }; do
    [[ $jar == *.aar && ":$main:" != *":$jar:"* ]] && unpack "$jar" $T/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.solrelor.app
EOF

# The server stand-in: a certificate made here for the app's hosts, and a hosts file pointing them at this machine
hosts="portal.example www.portal.example shop.portal.example promo.portal.example portal-net.example shop.example api.example app.example"
if [ ! -f $T/portal.p12 ]; then
    san=$(printf 'dns:%s,' $hosts)
    keytool -genkeypair -keystore $T/portal.p12 -storetype PKCS12 -storepass changeit -alias portal -keyalg RSA \
        -keysize 2048 -validity 30 -dname CN=portal.example -ext "SAN=${san%,}" >/dev/null 2>&1
fi
printf "${PORTAL_IP:-127.0.0.1} %s\n" $hosts > $T/hosts
echo "$PWD/$T/classes:$main" > $T/cp.txt
