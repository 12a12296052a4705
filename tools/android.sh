#!/usr/bin/env bash
# The Android part of a module's build, run from its folder (exec-maven-plugin):
#   resources NAME PACKAGE [BUNDLE]  aapt: manifest, res, assets (and the neighbour's APK) -> target/NAME.ap_,
#                                    plus test_config.properties for Robolectric
#   apk NAME PACKAGE [EXTRA]         d8 over target/classes (and the EXTRA classes) + .ap_ -> target/NAME.apk
#                                    (the Android library is the jar in $ANDROID_ALL),
#                                    signed with the shared build key
#   fixtures                         test data: small signed APKs in target/fixtures (003_phone takes them too)
set -euo pipefail
step=$1 name=$2 package=$3 extra=${4:-none}
[ "$extra" = none ] && extra=
framework=/usr/share/android-framework-res/framework-res.apk
keystore=../target/build.keystore

# The signing key: keytool makes it when it is missing.
key() {
    if [ ! -f "$1" ]; then
        mkdir -p "$(dirname "$1")"
        keytool -genkeypair -keystore "$1" -storepass geelybuild -keypass geelybuild -alias build \
            -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=$2" >/dev/null 2>&1
    fi
}

case $step in
resources)
    rm -rf target/assets && mkdir -p target/assets target/test-classes/com/android/tools
    [ -d src/main/assets ] && cp -r src/main/assets/. target/assets/
    [ -n "$extra" ] && cp "$extra" target/assets/
    unzip -oq target/tools/monitor.aar classes.jar -d target/tools/monitor
    res=(); [ -d src/main/res ] && res=(-S src/main/res)
    aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -0 apk \
        -I "$framework" -F "target/$name.ap_"
    cat > target/test-classes/com/android/tools/test_config.properties <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/$name.ap_
android_custom_package=$package
CONFIG
    ;;
apk)
    rm -rf target/dex && mkdir -p target/dex
    inputs=$(find target/classes -name '*.class')
    for more in $extra; do    # a class folder or a jar
        if [ -d "$more" ]; then inputs="$inputs $(find "$more" -name '*.class')"; else inputs="$inputs $more"; fi
    done
    java -cp target/tools/r8.jar com.android.tools.r8.D8 --release --min-api 27 --lib "$ANDROID_ALL" \
        --output target/dex $inputs
    cp "target/$name.ap_" "target/$name-unsigned.apk"
    (cd target/dex && aapt add -f "../$name-unsigned.apk" classes.dex >/dev/null)
    key "$keystore" "Geely Custom build"
    apksigner sign --ks "$keystore" --ks-pass pass:geelybuild --out "target/$name.apk" "target/$name-unsigned.apk"
    rm -f "target/$name-unsigned.apk" "target/$name.apk.idsig"
    ;;
fixtures)
    # APKs without code: package, version and signature, as the installer sees them.
    mkdir -p target/fixtures
    key "$keystore" "Geely Custom build"
    key target/fixtures/foreign.keystore "Someone else"
    for item in atlas-18:local.geely.atlasheat:18:$keystore atlas-1:local.geely.atlasheat:1:$keystore \
            other:local.geely.other:18:$keystore foreign:local.geely.atlasheat:18:target/fixtures/foreign.keystore \
            notes-3:ru.example.notes:3:$keystore notes-4:ru.example.notes:4:$keystore store:ru.vk.store:1:$keystore; do
        IFS=: read -r file pkg version signer <<<"$item"
        printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="0.%s"><application><activity android:name=".Main"><intent-filter><action android:name="android.intent.action.MAIN" /><category android:name="android.intent.category.LAUNCHER" /></intent-filter></activity></application></manifest>\n' \
            "$pkg" "$version" "$version" > "target/fixtures/AndroidManifest.xml"
        aapt package -f -M target/fixtures/AndroidManifest.xml -I "$framework" -F "target/fixtures/$file-unsigned.apk"
        apksigner sign --ks "$signer" --ks-pass pass:geelybuild --out "target/fixtures/$file.apk" "target/fixtures/$file-unsigned.apk"
        rm -f "target/fixtures/$file-unsigned.apk" "target/fixtures/$file.apk.idsig"
    done
    ;;
esac
