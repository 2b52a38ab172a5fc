#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR that Maven copied into $1 and puts the
# classes of its classes.jar into $2. With --aapt R-DIR APK it then links src/main/res with the
# libraries' res through Debian's aapt, writes every R class into R-DIR and the resource package
# that Robolectric reads into APK.
set -e
aars=$1 classes=$2 res=() pkgs=()
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
[ "$3" = --aapt ] || exit 0
mkdir -p "$4"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$4" -F "$5" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
