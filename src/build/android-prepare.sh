#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the androidx AARs that
# maven-dependency-plugin copied into target/aar on the class path, packages the app's resources
# with the AARs' resources through Debian's aapt, and tells Robolectric where they are.
# Each step is skipped when its inputs have not changed.
set -euo pipefail
target=$1
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r

# 0. Debian's aapt and framework resources, and unzip, installed when missing.
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -e "$framework" ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi

# 1. Unpack each AAR once; its jars go to target/classes (main) or target/test-classes (test).
unpack() {  # scope, classes dir
  local scope=$1 out=$2
  mkdir -p "$out"
  for aar in "$target"/aar/"$scope"/*/*.aar; do
    [ -e "$aar" ] || continue
    local name dir
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$scope/$name
    if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
      done
      rm -f "$out/module-info.class"  # javac would take the class path for a module
      # Debian's aapt reads neither <id name=".."/> nor the framework's android:lStar (API 31).
      [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' 2>/dev/null | while read -r f; do
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
               -e 's#android:lStar#android_lStar#g' "$f"
      done || true
      touch "$dir/.done"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# 2. Resources: the app's own first, then every AAR's; R classes for the AARs that read their own ids.
apk=$target/resources.ap_
if [ ! -e "$apk" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$target"/aar-x/main -newer "$apk" -print -quit)" ]; then
  args=(-S src/main/res)
  packages=()
  for dir in "$target"/aar-x/main/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
  mkdir -p "$target/lstar/values"
  echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$target/lstar/values/lstar.xml"
  args+=(-S "$target/lstar")
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${args[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$apk"
  # The app's own R.java is checked in (its ids are pinned by res/values/public.xml).
  rm -f "$gen/com/example/R.java"
fi

# 3. Where Robolectric finds the resources and the manifest.
mkdir -p "$target/test-classes/com/android/tools" "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.example
PROPS
