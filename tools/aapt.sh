#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: their classes go beside the app's (androidx.test's monitor
# beside the tests'), their res/ goes to aapt, which makes R.java for the app and for each
# library package, and the resource apk that Robolectric reads.
# Usage: aapt.sh <aar dir> <target dir> <generated sources dir> <framework-res.apk>
set -euo pipefail
aars=$1 target=$2 gen=$3 framework=$4
base=$(cd "$(dirname "$0")/.." && pwd)
res=() packages=()
rm -rf "$target/aar-unpacked"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$target/classes
    case $name in androidx.test.monitor-*) dest=$target/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    [ "$dest" = "$target/classes" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res[@]}" -I "$framework" -J "$gen" -F "$target/resources.ap_" "${assets[@]}" \
    --extra-packages "$extra"
