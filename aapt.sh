#!/bin/sh
# Called by Maven (pom.xml) before compiling: unpacks each AAR that Maven copied into $1, puts
# their classes into $2 (target/classes: the jar leaves them out), and links this library's
# resources over theirs with aapt into R sources in $3 and a resource apk $4, which Robolectric
# reads. $5 is the framework-res.apk to link against.
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
res="-S src/main/res"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" "$classes"
    (cd "$dir" && jar xf "$aar")
    (cd "$classes" && jar xf "$dir/classes.jar")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars"/*/AndroidManifest.xml | paste -sd: -)
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I "$framework" -J "$rdir" -F "$apk" $res --extra-packages "$packages"
