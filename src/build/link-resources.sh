#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aars and target/test-aars, links the app's resources with theirs into target/resources.ap_
# with aapt, compiles the libraries' R classes and tells Robolectric where the apk is.
# Usage: link-resources.sh BASEDIR FRAMEWORK_RES_APK
set -euo pipefail
base=$1 framework=$2
target=$base/target unpacked=$base/target/aar gen=$base/target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=() res=()
for kind in aars test-aars; do
    classes=$target/classes
    [ "$kind" = test-aars ] && classes=$target/test-classes
    for aar in "$target/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$kind/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
        [ "$kind" = aars ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know aapt2's shorthand <id name="x"/>.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
        fi
    done
done

# The committed R.java stays the app's R: the main R is written into a library package instead.
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" \
    -S "$base/src/main/res" "${res[@]}" -I "$framework" -J "$gen" \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$target/classes"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bridelor.dimechofe
EOF
