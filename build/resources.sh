#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, resources beside them) and links the
# app's resources with Debian's aapt into target/resources.ap_, com.judi.deppereditor.R and one R
# class per library package that reads its own resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r" "$t/rtxt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/rtxt"

unpack() { # aar, classes dir
    local dir="$t/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    true
}

resources=()
for aar in "$t"/aars/main/*.aar; do
    unpack "$aar" "$t/classes"
    res="$t/aar/$(basename "$aar" .aar)/res"
    [ -d "$res" ] || continue
    # aapt 1 reads neither aapt2-era folders nor some value forms: bring them to its dialect.
    find "$res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
    find "$res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
        s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g' {} +
    find "$res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    resources+=(-S "$res")
done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${resources[@]}" -J "$t/generated-sources/r" \
    --output-text-symbols "$t/rtxt" -F "$t/resources.ap_"

python3 - "$t" <<'PY'
import glob, os, re, sys
t = sys.argv[1]
app = {}
for line in open(os.path.join(t, "rtxt", "R.txt")):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    app[(rtype, name)] = (kind, value)
for manifest in glob.glob(os.path.join(t, "aar", "*", "AndroidManifest.xml")):
    rtxt = os.path.join(os.path.dirname(manifest), "R.txt")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    types = {}
    for line in open(rtxt):
        _, rtype, name, _ = line.rstrip("\n").split(" ", 3)
        if (rtype, name) in app:
            kind, value = app[(rtype, name)]
            java = "int[]" if kind == "int[]" else "int"
            types.setdefault(rtype, []).append("public static %s %s = %s;" % (java, name, value.replace("{", "new int[] {") if kind == "int[]" else value))
    out = os.path.join(t, "generated-sources", "r", *package.split("."))
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "R.java"), "w") as f:
        f.write("package %s;\npublic final class R {\n" % package)
        for rtype, fields in types.items():
            f.write("public static final class %s {\n%s\n}\n" % (rtype, "\n".join(fields)))
        f.write("}\n")
PY
