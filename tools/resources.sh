#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin put in target/aars: their classes go to
# target/classes, their res beside them with the two rewrites Debian's aapt needs. aapt then links
# the manifest, the app's res and the libraries' res into R.java for every package and into the
# resource package that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
rm -rf "$target/res"
res=(-S src/main/res)
packages=()
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar/$name
    rm -rf "$aar"; unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    [ -d "$aar/res" ] || continue
    mkdir -p "$target/res/$name"
    cp -r "$aar/res" "$target/res/$name/"
    # aapt reads no <id name="x"/> and knows no android:lStar.
    find "$target/res/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$target/res/$name/res")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=app.music.next
PROPS
# The stand-in server's certificate for the hosts in stubs/hosts, and a trust store holding it for
# the test and start JVMs; both stay in target.
if [ ! -f "$target/trust.p12" ]; then
    rm -f "$target/standin.p12" "$target/standin.cer"
    keytool -genkeypair -keystore "$target/standin.p12" -storetype PKCS12 -storepass standin -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.vk.ru \
        -ext SAN=dns:api.vk.ru,dns:id.vk.ru,dns:cs1.userapi.com,dns:de1.api.radio-browser.info,dns:de2.api.radio-browser.info,dns:fi1.api.radio-browser.info
    keytool -exportcert -keystore "$target/standin.p12" -storepass standin -alias standin -file "$target/standin.cer"
    keytool -importcert -noprompt -keystore "$target/trust.p12" -storetype PKCS12 -storepass standin -alias standin -file "$target/standin.cer"
fi
