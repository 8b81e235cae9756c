#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AAR dependencies' classes on the class
# path (target/classes, and target/test-classes for the test-only AARs), runs Debian's aapt over
# the project's and the libraries' resources to make every R class and the resource APK, and
# writes the config that points Robolectric at that APK. The APK also takes the tests' assets, as
# a game's APK holds its own. Skips itself when nothing changed.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
stamp=$t/android/done
if [ -f "$stamp" ] && [ -z "$(find "$base/pom.xml" "$0" "$base/src/main/AndroidManifest.xml" \
        "$base/src/main/res" "$base/src/test/assets" -newer "$stamp" | head -1)" ]; then
    exit 0
fi
rm -rf "$t/android" "$t/generated-sources/r"
mkdir -p "$t/android" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# $1 = AAR, $2 = folder its classes go to
unpack() {
    local dir=$t/android/$(basename "$1" .aar) jar
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip says 11 for a jar that holds nothing but META-INF
        [ ! -f "$jar" ] || unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]
    done
}

res_args=() packages=()
for aar in "$t"/aar/main/*.aar; do
    unpack "$aar" "$t/classes"
    dir=$t/android/$(basename "$aar" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # The old com.android.support resources clash with androidx's; their R classes still come
    # from the androidx set through --extra-packages.
    case $(basename "$aar") in com.android.support.*) continue;; esac
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id" .../>.
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
done
for aar in "$t"/aar/test/*.aar; do
    unpack "$aar" "$t/test-classes"
done
# AppLovin's obfuscated class com.applovin.exoplayer2.d clashes with the package of the
# project's own com.applovin.exoplayer2.d.h.
rm -f "$t/classes/com/applovin/exoplayer2/d.class"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/test/assets" \
    -I "$framework" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/android/resources.apk"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.fentavel.unity_android_library
PROPS
touch "$stamp"
