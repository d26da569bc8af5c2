#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that dependency:copy-dependencies put in
# TARGET/aars (and those that only the tests use, in TARGET/test-aars), puts their classes beside
# the app's (or the tests') for javac and Robolectric, compiles their res with the app's through
# Debian's aapt into TARGET/app.ap_, writes R.java for the app and, from each library's R.txt, for
# the library, and tells Robolectric where the resource package and the manifest are.
set -eu
target=$1
app=$(cd "$target/.." && pwd)
r=$target/generated-sources/r
rm -rf "$target/aar" "$r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$r"
unpack() { # $1: an AAR, $2: where its classes go
  dir=$target/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  done
  return 0
}
res=()
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" --output-text-symbols "$target" -F "$target/app.ap_"
for txt in "$target"/aar/*/R.txt; do
  [ -s "$txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$txt")/AndroidManifest.xml" | head -n 1)
  mkdir -p "$r/${pkg//.//}"
  # each symbol the library names, with the id that the app's resource package gave it
  awk 'NR == FNR { ids[$2 " " $3] = $0; next } ($2 " " $3) in ids { print ids[$2 " " $3] }' "$target/R.txt" "$txt" |
    sort -s -k2,2 | awk -v pkg="$pkg" '
      BEGIN { print "package " pkg ";\npublic final class R {" }
      $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
      { java = $1; name = $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); print "public static final " java " " name " = " $0 ";" }
      END { if (type) print "}"; print "}" }' > "$r/${pkg//.//}/R.java"
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
PROPS
