#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (and target/test-aars), puts their classes on the
# compile and test class paths, and runs aapt over the app's and the libraries' resources: R.java for
# every package, and the resources APK that Robolectric loads.
set -euo pipefail
T=target
RJ=${R_OUT:-$T/generated-sources/r}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$RJ"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$RJ"

unpack() { # aar-file dest-classes
  local d="$T/aar/$(basename "$1" .aar)"
  [ -d "$d" ] && [ "$d" -nt "$1" ] && [ -e "$2/.unpacked" ] && return 0
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}

res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  unpack "$a" "$T/classes"
  d="$T/aar/$(basename "$a" .aar)"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know <id name="x"/> in values files
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
touch "$T/classes/.unpacked"
for a in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'org.rennodor.scanshop.my' | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$RJ" -F "${APK_OUT:-$T/resources.ap_}"
touch "$T/test-classes/.unpacked"
