#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (see pom.xml).
# 1. unpack each AAR that maven-dependency-plugin copied to target/aar-files/{main,test} into
#    target/aar/<name>/ (resp. target/aar-test/<name>/) and put the contents of its classes.jar
#    (+ libs/*.jar) into target/classes (resp. target/test-classes), where javac, kotlinc and
#    surefire all find them;
# 2. link the app's res + manifest with the res/ of every main AAR into one resource apk with
#    aapt, generating R.java for the app package and for every library package.
# usage: android-prepare.sh <basedir> <builddir> [framework-res apk/jar to link against] [more R packages, colon-separated]
# After changing dependency versions run `mvn clean`: stale AARs/classes are not removed here.
set -euo pipefail
BASE="$1"; OUT="$2"
FRAMEWORK="${3:-/usr/share/android-framework-res/framework-res.apk}"
MORE_PKGS="${4:-}"
for tool in unzip aapt; do
  command -v "$tool" >/dev/null || { echo "$tool not found: apt-get install unzip aapt android-framework-res" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "framework resources $FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # <dir of .aar files> <dir to unpack each aar into> <dir for the classes>
  local src="$1" root="$2" dest="$3" f name j
  mkdir -p "$root" "$dest"
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    if [ ! -d "$root/$name" ] || [ "$f" -nt "$root/$name" ]; then
      rm -rf "$root/$name"; mkdir -p "$root/$name"
      # only what the JVM build needs (react-android's prefab/ and jni/ alone are ~460 MB unpacked);
      # exit 11 = one of these patterns matched nothing (e.g. no libs/)
      unzip -q -o "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml R.txt -d "$root/$name" || [ $? -eq 11 ]
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand: rewrite it to <item type="id" .../>
      if [ -d "$root/$name/res" ]; then
        find "$root/$name/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      fi
    fi
    for j in "$root/$name/classes.jar" "$root/$name"/libs/*.jar; do
      # exit 1 = warning only (e.g. fresco's soloader-3.2.0 has an empty classes.jar)
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$dest" || [ $? -eq 1 ]; fi
    done
  done
}
unpack "$OUT/aar-files/main" "$OUT/aar" "$OUT/classes"
unpack "$OUT/aar-files/test" "$OUT/aar-test" "$OUT/test-classes"

manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PKG=$(manifest_pkg "$BASE/src/main/AndroidManifest.xml")
GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
res=(-S "$BASE/src/main/res")   # first -S wins: app first, then libraries as overlays
pkgs=()
for d in "$OUT"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(manifest_pkg "$d/AndroidManifest.xml")
  [ -n "$pkg" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a library needs an R class if it has resources or R.txt symbols (from its deps)
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then pkgs+=("$pkg"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" ${MORE_PKGS//:/ } | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
echo "android-prepare: $(( ${#res[@]} / 2 )) res dirs linked, R.java for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
