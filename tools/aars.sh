#!/usr/bin/env bash
# Build step that Maven runs in generate-sources; argument: the target folder.
# Unpacks the AARs that dependency:copy-dependencies put in target/aar, puts their classes
# into target/classes (so javac and the tests see them), turns the symbols of their R.txt
# files into resources that Debian's aapt reads (keeping the libraries' plain values), and
# runs aapt over src/main/res and those: R classes for the app and for every AAR package into
# target/generated-sources/r, the resource package target/res.apk, and the
# test_config.properties that points Robolectric at them.
set -euo pipefail
t=$(cd "$1" && pwd); main=$(cd "$t/../src/main" && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
x=$t/aar-x; res=$t/aar-res
rm -rf "$x" "$res"; mkdir -p "$x" "$res/values" "$t/classes" "$t/generated-sources/r"
pk=
for a in "$t"/aar/*.aar; do
	d=$x/$(basename "$a" .aar); mkdir -p "$d"
	(cd "$d" && jar xf "$a" classes.jar R.txt AndroidManifest.xml res/values/values.xml)
	[ ! -f "$d/classes.jar" ] || (cd "$t/classes" && jar xf "$d/classes.jar")
	[ ! -s "$d/R.txt" ] || pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt dump resources "$fw" | sed -n 's/^ *spec resource 0x0*\(1010[0-9a-f]*\) android:attr.*/0x\1/p' > "$x/fw.txt"
shopt -s nullglob
awk -v res="$res" '
FILENAME ~ /fw.txt$/ { fw[$1] = 1; next }
FILENAME ~ /values.xml$/ {
	# plain one-line values, e.g. <dimen name="a">8dp</dimen>
	if (match($0, /^ *<(dimen|integer|color|string|bool) name="[^"]+">[^@?<][^<]*<\//)) {
		split($0, p, "\""); sub(/^ *</, ""); n = $0; sub(/ .*/, "", n); val[n " " p[2]] = "<" $0
	}
	next
}
$1 == "int[]" { s = $3; for (i = 5; $i != "}"; i++) { v = $i; sub(/,/, "", v); ids[i - 5] = v }; next }
$2 == "styleable" {
	c = substr($3, length(s) + 2); id = ids[$4]
	if (id != "0x0" && id in fw) c = "android:" substr(c, 9); else attr[c] = 1
	if (!((s, c) in kid)) { kid[s, c] = 1; kids[s] = kids[s] "<attr name=\"" c "\"/>" }
	next
}
$2 == "attr" { attr[$3] = 1; next }
{ sym[$2 " " $3] = 1 }
END {
	f = res "/values/values.xml"
	print "<resources>" > f
	for (a in attr) print "<attr name=\"" a "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>" > f
	for (s in kids) print "<declare-styleable name=\"" s "\">" kids[s] "</declare-styleable>" > f
	d["dimen"] = "0dp"; d["integer"] = "0"; d["color"] = "#0000"; d["drawable"] = "#0000"; d["bool"] = "false"
	for (k in sym) {
		split(k, p, " ")
		if (k in val) print val[k] > f
		else if (p[1] == "id") print "<item type=\"id\" name=\"" p[2] "\"/>" > f
		else if (p[1] == "style") print "<style name=\"" p[2] "\"/>" > f
		else if (p[1] in d || p[1] == "string") print "<" p[1] " name=\"" p[2] "\">" d[p[1]] "</" p[1] ">" > f
		else { g = res "/" p[1] "/" p[2] ".xml"; system("mkdir -p " res "/" p[1]); print "<merge/>" > g; close(g) }
	}
	print "</resources>" > f
}' "$x/fw.txt" "$x"/*/res/values/values.xml "$x"/*/R.txt
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" -S "$res" \
	-I "$fw" -J "$t/generated-sources/r" -F "$t/res.apk" --extra-packages "${pk#:}"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=pro.trushin.climbfest\n' \
	"$t/res.apk" "$main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
