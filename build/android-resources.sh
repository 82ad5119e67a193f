#!/usr/bin/env bash
# Puts the AARs' classes where kotlinc, javac and surefire look, and links src/main/res with the AARs'
# resources by Debian's aapt, giving the R classes and the resource table that Robolectric loads.
# Usage: build/android-resources.sh <target dir> <generated R source dir>
set -euo pipefail
target=$1; rsrc=$2
framework=/usr/share/android-framework-res/framework-res.apk
exploded=$target/aars/exploded
mkdir -p "$target/classes" "$target/test-classes" "$rsrc" "$exploded"

unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar); dir=$exploded/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$1" -d "$dir"
    if [ -d "$dir/res" ]; then # aapt v1 does not know aapt2's <id name="x"/>
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

packages=net.belvevo.sdk.rewardedad
resdirs=()
[ -d src/main/res ] && resdirs+=(-S src/main/res)
for aar in "$target"/aars/main/*.aar; do
  [ -e "$aar" ] || continue
  unpack "$aar" "$target/classes"
  dir=$exploded/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    resdirs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -J "$rsrc" -F "$target/resources.ap_" --extra-packages "$packages" "${resdirs[@]}"
