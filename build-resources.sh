#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, patches their resources for Debian's aapt 1, then has aapt
# write the app's R.java and the resource apk that Robolectric loads. Usage: build-resources.sh TARGET_DIR
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
lib=$target/aar-libs
gen=$target/generated-sources/r

if [ ! -f "$lib/.done" ]; then
    rm -rf "$lib"
    mkdir -p "$lib" "$target/classes" "$target/test-classes"
    for aar in "$target"/aars/*.aar; do
        dir=$lib/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
        done
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    done
    for aar in "$target"/test-aars/*.aar; do
        unzip -q -o "$aar" classes.jar -d "$lib/test"
        unzip -q -o "$lib/test/classes.jar" -d "$target/test-classes"
    done
    touch "$lib/.done"
fi

res=(-S "$base/src/main/res")
for dir in "$lib"/*/res; do res+=(-S "$dir"); done
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
sed -i 's/public static final class/public static class/' "$gen/com/ralnolix/pdv/R.java"

# Each library package gets an R whose inner classes extend the app's, so its field reads resolve there.
for dir in "$lib"/*/; do
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)
    awk '{print $2}' "$dir/R.txt" >> "$lib/$pkg.types"
done
for types in "$lib"/*.types; do
    pkg=$(basename "$types" .types)
    out=$gen/${pkg//.//}/R.java
    mkdir -p "$(dirname "$out")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        sort -u "$types" | while read -r type; do
            echo "    public static class $type extends com.ralnolix.pdv.R.$type {}"
        done
        echo "}"
    } > "$out"
    rm "$types"
done
