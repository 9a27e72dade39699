#!/usr/bin/env bash
# Makes R.java and target/resources.ap_ with Debian's aapt, and puts the AARs' classes on the class path.
set -euo pipefail
base=$1; build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
gen=$build/generated-sources/r
mkdir -p "$gen" "$build/classes" "$build/test-classes" "$build/aars"
unpack() {  # $1 .aar, $2 classes dir; skipped when unchanged
  local aar=$1 dir=$build/aars/$(basename "$1" .aar) jar
  if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'; fi
    done
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    if [ -d "$dir/res" ]; then find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +; fi
    touch "$dir/.done"
  fi
  echo "$dir"
}
# material-dialogs and its progress bar are built on the old support library: jetify them to AndroidX
if compgen -G "$build/aar/jetify/*.aar" >/dev/null; then
  tools=${ANDROID_BUILD_TOOLS:-$HOME/.cache/android-build-tools}; jet=$tools/node_modules/jetifier/bin/jetifier-standalone
  [ -x "$jet" ] || npm install --prefix "$tools" jetifier@2.0.0 >&2
  for aar in "$build"/aar/jetify/*.aar; do
    out=$build/aar/main/$(basename "$aar")
    [ "$out" -nt "$aar" ] || "$jet" -i "$aar" -o "$out" >&2
  done
fi
res=(-S "$base/src/main/res"); pkgs=()
for aar in "$build"/aar/main/*.aar; do
  [ -e "$aar" ] || continue
  d=$(unpack "$aar" "$build/classes")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
for aar in "$build"/aar/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$build/test-classes" >/dev/null; done
extra=$(IFS=:; echo "${pkgs[*]}")
tmp=$build/r-tmp; rm -rf "$tmp"; mkdir -p "$tmp"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$tmp" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_"
# copy only changed R.java files, so that an unchanged build compiles nothing
(cd "$tmp" && find . -name '*.java') | while read -r f; do
  cmp -s "$tmp/$f" "$gen/$f" || { mkdir -p "$(dirname "$gen/$f")"; cp "$tmp/$f" "$gen/$f"; }
done
