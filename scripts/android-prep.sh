#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after dependency:unpack-dependencies.
#  - puts AAR classes.jar (and libs/*.jar) contents into target/classes (main) / target/test-classes (test-only AARs)
#  - runs Debian's aapt (aapt1) over app res + AAR res -> R.java for app + extra + library packages, resources.apk
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE="${1:-$(pwd)}"; T="${2:-$BASE/target}"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: installing aapt + android-framework-res via apt" >&2
  (apt-get install -y aapt android-framework-res || (apt-get update && apt-get install -y aapt android-framework-res)) >/dev/null
fi
command -v unzip >/dev/null || apt-get install -y unzip >/dev/null

MAIN="$T/aars/main"; ALL="$T/aars/all"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-res"

# 0. explode the .aar files copied by dependency:copy-dependencies (useRepositoryLayout) next to themselves
for a in $(find "$MAIN" "$ALL" -name '*.aar'); do
  x="${a%.aar}"; [ -f "$x/AndroidManifest.xml" ] || unzip -qo "$a" -d "$x"
done
# 1. classes: exploded AAR dirs are <groupPath>/<artifactId>/<version>/<a>-<v>/
aar_dirs() { find "$1" -name AndroidManifest.xml -printf '%h\n' | sort; }
unpack_classes() { # dir dest
  local d="$1" dest="$2"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done; return 0
}
for d in $(aar_dirs "$MAIN"); do unpack_classes "$d" "$T/classes"; done
for d in $(aar_dirs "$ALL"); do rel="${d#$ALL/}"; [ -d "$MAIN/$rel" ] || unpack_classes "$d" "$T/test-classes"; done

rm -f "$T"/classes/module-info.class "$T"/test-classes/module-info.class

# 2. resources: app res first (highest priority), then each main AAR's res, sanitized for API-29 aapt1
RES_ARGS=(-S "$BASE/src/main/res")
PKGS="com.brivitra.patientengagement.core:com.brivitra.patientengagement.authentication:com.brivitra.patientengagement.onboarding:com.brivitra.patientengagement.homepage:com.brivitra.patientengagement.checklist:com.brivitra.patientengagement.continuingcare:epic.mychart.android.library"
i=0
for d in $(aar_dirs "$MAIN"); do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then PKGS="$PKGS:$pkg"; fi
  [ -d "$d/res" ] || continue
  i=$((i+1)); out="$T/aar-res/$i-$(basename "$d")"
  rm -rf "$out"; mkdir -p "$out"
  for q in "$d"/res/*; do
    qn=$(basename "$q")
    # drop qualifier dirs for API > 29 (framework-res.apk of API 29 lacks their attrs/resources)
    if [[ "$qn" =~ -v([0-9]+)($|-) ]] && [ "${BASH_REMATCH[1]}" -gt 29 ]; then continue; fi
    cp -r "$q" "$out/"
  done
  # aapt1 (API 29) vs newer AAR resources:
  #  - android:lStar (API 31) unknown to API-29 framework-res: drop it from attrs/items/attributes
  #  - <id name="x"/> shorthand is aapt2-only: rewrite to <item name="x" type="id"/>
  #  - <attr format=".." name="android:foo"/> (re-declared framework attr with a format) -> drop the format
  find "$out" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<attr name="android:lStar"[^>]*/>##g' -e 's#<item name="android:lStar">[^<]*</item>##g' -e 's#android:lStar="[^"]*"##g' \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:([^"]*)" format="[^"]*"#<attr name="android:\1"#g'
  #  - percentages as dimens (aapt2 takes them): fraction items
  find "$out" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  #  - forward references to ids declared later (aapt2 takes them): declare them where used
  find "$out" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
  #  - <macro> (aapt2-only): put each macro's value in place of its @macro/ references, then drop it
  if grep -rqs '<macro ' "$out"; then
    python3 - "$out" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))
for f in files:
    s = open(f).read(); t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    if t != s: open(f, 'w').write(t)
PY
  fi
  RES_ARGS+=(-S "$out")
done

rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$PKGS" -A "$BASE/src/main/assets" \
  -F "$T/resources.apk"

# 2b. android:lStar (API 31) was dropped above for aapt1, but the libraries' classes read
#     R.styleable.ColorStateListItem_android_lStar: put the framework attr back into that styleable
python3 - "$T/generated-sources/r" <<'PY'
import os, re, sys
LSTAR = 0x01010647  # android.R.attr.lStar
for d, _, fs in os.walk(sys.argv[1]):
    for f in fs:
        path = os.path.join(d, f); s = open(path).read()
        m = re.search(r'int\[\] ColorStateListItem = \{([^}]*)\};', s)
        if not m or 'ColorStateListItem_android_lStar' in s: continue
        old = [int(x, 16) for x in m.group(1).replace(',', ' ').split()]
        new = sorted(old + [LSTAR])
        s = s[:m.start(1)] + ' ' + ', '.join('0x%08x' % x for x in new) + ' ' + s[m.end(1):]
        s = re.sub(r'(int ColorStateListItem_\w+ = )(\d+);', lambda k: k.group(1) + str(new.index(old[int(k.group(2))])) + ';', s)
        s = s.replace('public static final int[] ColorStateListItem = {',
                      'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int[] ColorStateListItem = {' % new.index(LSTAR), 1)
        open(path, 'w').write(s)
PY

# 3. Robolectric test config (binary resources from the aapt-made apk)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.brivitra.patientengagement
PROPS
echo "android-prep: $(echo "$PKGS" | tr ':' '\n' | wc -l) R packages, $i AAR res dirs" >&2
