#!/usr/bin/env bash
# Android build step for the Maven build (run by exec-maven-plugin in the initialize phase).
#  1. unpack every AAR copied by maven-dependency-plugin (target/aar/{main,test}/*.aar), extract its
#     classes.jar (+ libs/*.jar) into a cache, and rebuild target/classes (main AARs) and
#     target/test-classes (test AARs) from it, so kotlinc, kapt, javac and surefire see them
#     (both dirs are always on Maven's classpaths);
#  2. run aapt over the app res + every AAR res dir: R.java for the app package and every library
#     package that has resources (--extra-packages), plus the binary resource table (resources.ap_);
#  3. write com/android/tools/test_config.properties for Robolectric (binary resources mode);
#  4. copy src/main/java to target/filtered-src/main, leaving out checked-in generated files that
#     Hilt regenerates (basename globs in $4, ':'-separated).
set -euo pipefail
BASE=$1; TARGET=$2; APP_PKG=$3; EXCLUDES=${4:-}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null && [ -f "$FW" ] || {
  echo "aapt or $FW missing: run build/setup.sh (apt-get install aapt android-framework-res)" >&2; exit 1; }

UNPACKED=$TARGET/aar-unpacked      # one dir per AAR (cached between builds)
CACHE=$TARGET/aar-classes           # all AAR classes, main/ and test/ (cached between builds)
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
# the caches are only valid for the same set of AAR files
sig=$(cd "$TARGET/aar" && ls -l main test 2>/dev/null | md5sum | cut -d' ' -f1)
if [ "$(cat "$CACHE/.sig" 2>/dev/null)" != "$sig" ]; then rm -rf "$UNPACKED" "$CACHE"; fi
mkdir -p "$UNPACKED" "$GEN" "$OUT" "$CACHE/main/META-INF" "$CACHE/test/META-INF"
echo "$sig" > "$CACHE/.sig"

res_args=(); pkgs=()
for kind in main test; do
  dest=$CACHE/$kind
  for aar in "$TARGET"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$UNPACKED/$name
    if [ ! -f "$d/.stamp" ] || [ "$aar" -nt "$d/.stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qq -o "$jar" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$dest" 2>/dev/null || [ $? -eq 11 ]
        # Kotlin module files must all survive (they map top-level functions to facade classes);
        # several AARs ship the same file name, so give each a unique one.
        tmp=$(mktemp -d); unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$tmp" 2>/dev/null || true
        for km in "$tmp"/META-INF/*.kotlin_module; do
          [ -f "$km" ] && cp "$km" "$dest/META-INF/${name}__$(basename "$km")"
        done
        rm -rf "$tmp"
      done
      # aapt (v1) does not know aapt2-only syntax used by newer AARs: rewrite it.
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
          -e 's#<id name="([^"]+)"[[:space:]]*></id>#<item name="\1" type="id"/>#g' \
          -e '/<attr name="android:lStar"[^>]*\/>/d'
      fi
      touch "$d/.stamp"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
  done
done

# target/classes and target/test-classes are rebuilt from the cache on every build: kapt has them on
# its classpath, and Dagger/Hilt skip generating any class that is already there (stale outputs of the
# previous build would silently suppress generation). Same for kotlinc's separate output dirs.
rm -rf "$TARGET/classes" "$TARGET/test-classes" "$TARGET/kotlin-classes" "$TARGET/kotlin-test-classes"
cp -r "$CACHE/main" "$TARGET/classes"
cp -r "$CACHE/test" "$TARGET/test-classes"

# aapt: the app's res first (highest priority), then the libraries' (overlays).
# the app keeps its own checked-in R classes for these two packages
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx -e androidx.viewpager -e androidx.test.ext.junit | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# android:lStar (API 31) is unknown to the API-29 framework-res, so it was dropped from core's
# ColorStateListItem styleable above; androidx.core still reads R.styleable.ColorStateListItem_android_lStar,
# so alias it to the app-namespace lStar slot instead of leaving a NoSuchFieldError behind.
grep -rl --include=R.java 'ColorStateListItem_lStar = ' "$GEN" | xargs -r sed -i -E \
  's#^( *)public static (final )?int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#'

# 4. filtered copy of the main sources
rm -rf "$TARGET/filtered-src/main"; mkdir -p "$TARGET/filtered-src/main"
IFS=: read -r -a globs <<< "$EXCLUDES"
skipped=0
while IFS= read -r -d '' f; do
  b=$(basename "$f"); keep=1
  for g in "${globs[@]}"; do [[ -n "$g" && "$b" == $g ]] && keep=0 && break; done
  if [ $keep = 1 ]; then mkdir -p "$TARGET/filtered-src/main/$(dirname "$f")"; cp -p "$BASE/src/main/java/$f" "$TARGET/filtered-src/main/$f"
  else skipped=$((skipped+1)); echo "android-prep: leaving out of the compile $f"; fi
done < <(cd "$BASE/src/main/java" && find . -type f -print0)

# 3. Robolectric 4.18 (DefaultManifestFactory) reads only these three keys; binary resources mode
#    loads resources (and assets) from the .ap_, the manifest from the text AndroidManifest.xml.
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$TARGET"/aar/main/*.aar "$TARGET"/aar/test/*.aar 2>/dev/null | wc -l) AARs, $(( ${#res_args[@]} / 2 )) res dirs, R for $APP_PKG + $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
