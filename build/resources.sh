#!/usr/bin/env bash
# The Android resource step of the Maven build (Maven itself handles no AAR):
#  - unpacks each AAR's classes into target/classes (the compile-only ones are removed again after compiling,
#    by "resources.sh <target> strip"; the test ones go to target/test-classes);
#  - compiles each AAR's res/ and src/main/res with Debian's aapt2 and links them against framework-res.apk
#    into target/app.apk, pinning the app's ids to the committed R.java with a stable-ids file;
#  - generates the libraries' R classes (the app keeps its own R.java) and tells Robolectric where the apk is.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ "${2:-}" = strip ]; then
  [ -f "$T/compile-only.txt" ] && (cd "$T/classes" && xargs -r rm -f < "$T/compile-only.txt")
  exit 0
fi

unpack() { # aar, classes dir, [list of entries to record]
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" > /dev/null
    [ -n "${3:-}" ] && unzip -Z1 "$jar" | grep '\.class$' >> "$3"
  done
  rm -rf "$tmp"
}

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/res/lib" "$T/generated-sources/r"
: > "$T/compile-only.txt"
for aar in "$T"/aars/provided/*.aar; do unpack "$aar" "$T/classes" "$T/compile-only.txt"; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

LIBS=() PACKAGES=()
for aar in "$T"/aars/main/*.aar; do
  unpack "$aar" "$T/classes"
  name=$(basename "$aar" .aar)
  dir="$T/res/lib/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
  fi
  if [ -f "$dir/res.zip" ]; then
    LIBS+=(-R "$dir/res.zip")
    PACKAGES+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

rm -f "$T/res/app.zip"
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
LINK=(aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${LIBS[@]}" -R "$T/res/app.zip")

# First link: the names aapt2 gives each resource; then pin every field of the committed R.java to its id.
"${LINK[@]}" -o "$T/res/unpinned.apk" --emit-ids "$T/res/ids.txt"
python3 - "$T/res/ids.txt" src/main/java/com/evmero/cumulusai/R.java "$T/res/stable-ids.txt" <<'PY'
import re, sys
names = {}
for line in open(sys.argv[1]):
    full = line.split(" = ")[0]
    pkg, rest = full.split(":", 1)
    rtype, name = rest.split("/", 1)
    names[(rtype, re.sub(r"[.:-]", "_", name))] = name
out, rtype = [], None
for line in open(sys.argv[2]):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        rtype = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]+);", line)
    if m and rtype != "styleable":
        name = names.get((rtype, m.group(1)), m.group(1))
        out.append(f"com.evmero.cumulusai:{rtype}/{name} = {m.group(2)}")
open(sys.argv[3], "w").write("\n".join(out) + "\n")
PY
rm -rf "$T/res/r" && mkdir -p "$T/res/r"
"${LINK[@]}" -o "$T/app.apk" --stable-ids "$T/res/stable-ids.txt" --java "$T/res/r" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"
rm -f "$T/res/r/com/evmero/cumulusai/R.java"
# Only changed R classes are replaced, so that an unchanged build does not compile them again.
(cd "$T/res/r" && find . -name R.java) | while read -r r; do
  cmp -s "$T/res/r/$r" "$T/generated-sources/r/$r" || { mkdir -p "$(dirname "$T/generated-sources/r/$r")"; cp "$T/res/r/$r" "$T/generated-sources/r/$r"; }
done
echo "android_resource_apk=$(cd "$T" && pwd)/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
