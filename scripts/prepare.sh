#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each AAR's classes onto the class path (TapTargetView
# remapped from AndroidX to the support library), then runs Debian's aapt to make R for the app and
# every AAR package, and the resource package that Robolectric loads.
set -euo pipefail
target=$1 jarjar_classpath=$2
aars=$target/aars
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$aars/$kind"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    jar=$dir/classes.jar
    if [[ $aar == *taptargetview* ]]; then
      printf '%s\n' 'rule androidx.annotation.** android.support.annotation.@1' \
        'rule androidx.core.content.** android.support.v4.content.@1' \
        'rule androidx.core.view.** android.support.v4.view.@1' \
        'rule androidx.appcompat.widget.** android.support.v7.widget.@1' > "$dir/rules.txt"
      java -cp "$jarjar_classpath" org.pantsbuild.jarjar.Main process "$dir/rules.txt" "$jar" "$dir/remapped.jar"
      jar=$dir/remapped.jar
    fi
    for j in "$jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
  done
done

apk=$target/resources.ap_
if [ -f "$apk" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$aars/main" -newer "$apk" | head -1)" ]; then
  exit 0
fi
args=(-S src/main/res)
packages=()
for dir in "$aars"/main/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$apk"
