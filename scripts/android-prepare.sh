#!/usr/bin/env bash
# Runs at generate-sources (pom.xml): unzips the AARs that Maven copied into $1/aar, remaps the
# SmartRefreshLayout classes from android.support to androidx, puts every library's classes on
# the class path, and links the app's and the libraries' resources with Debian's aapt into R.
set -euo pipefail
out=$(cd "$1" && pwd)
top=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aar="$out/aar"
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

stamp="$aar/.unpacked"
if [ ! -f "$stamp" ] || [ "$0" -nt "$stamp" ] || [ -n "$(find "$aar" -maxdepth 1 -name '*.aar' -newer "$stamp")" ]; then
  cat > "$out/jarjar.rules" <<'RULES'
rule android.support.annotation.** androidx.annotation.@1
rule android.support.design.widget.AppBarLayout** com.google.android.material.appbar.AppBarLayout@1
rule android.support.design.widget.CoordinatorLayout** androidx.coordinatorlayout.widget.CoordinatorLayout@1
rule android.support.v4.app.** androidx.fragment.app.@1
rule android.support.v4.content.** androidx.core.content.@1
rule android.support.v4.view.ViewPager** androidx.viewpager.widget.ViewPager@1
rule android.support.v4.view.** androidx.core.view.@1
rule android.support.v4.widget.** androidx.core.widget.@1
rule android.support.v7.widget.RecyclerView** androidx.recyclerview.widget.RecyclerView@1
RULES
  for f in "$aar"/*.aar; do
    name=$(basename "$f" .aar)
    rm -rf "${aar:?}/$name"
    unzip -q -o "$f" -d "$aar/$name"
    [ -f "$aar/$name/classes.jar" ] || continue
    jar="$aar/$name/classes.jar"
    case "$name" in
      refresh-*)
        java -cp "$out/jarjar/*" org.pantsbuild.jarjar.Main process "$out/jarjar.rules" "$jar" "$aar/$name/classes-androidx.jar"
        jar="$aar/$name/classes-androidx.jar" ;;
    esac
    dest="$out/classes"
    [ "$name" = monitor ] && dest="$out/test-classes"
    unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
  done
  touch "$stamp"
fi

res=() packages=()
for d in "$aar"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$out/generated-sources/r" \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res[@]}" \
  -I "$framework" \
  -F "$out/resources.ap_" \
  --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.view.ppcs
PROPS
