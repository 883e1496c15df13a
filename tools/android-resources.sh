#!/usr/bin/env bash
# Build step (generate-sources): puts the androidx AARs' classes on the class path, compiles our
# res/ with theirs through Debian's aapt (which also writes their R classes), fails when a resource
# id differs from the committed com.misano R.java, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt and $FRAMEWORK are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar/unpacked" "$T/aapt-gen" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aapt-gen" "$T/generated-sources/aapt"

# Test AARs (androidx.test:monitor, which Robolectric brings, and work-testing): classes on the test class path.
for aar in "$T"/aar/test/*.aar; do
  unzip -qo -p "$aar" classes.jar > "$T/aar/test-classes.jar"
  unzip -qo "$T/aar/test-classes.jar" -d "$T/test-classes"
done

res_args=()
packages=()
for aar in "$T"/aar/main/*.aar; do
  d="$T/aar/unpacked/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  # The kotlin_module files stay: Kotlin needs them to see top-level functions such as workDataOf.
  unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] || continue
  # aapt 1 knows API 29: drop the v30+ folders, give core's android:lStar a local float attr of
  # the same field name, and write <id> as an id item.
  find "$d/res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/aapt-gen" -F "$T/resources.ap_"

# type/name and id of each int field, the id as a decimal number.
ids() {
  awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/ {
         sub(/.*int /, ""); sub(/;.*/, ""); gsub(/ /, ""); split($0, kv, "="); print type "/" kv[1], kv[2] }' "$1" |
    while read -r name value; do echo "$name $((value))"; done | sort -k1,1
}
join <(ids src/main/java/com/misano/R.java) <(ids "$T/aapt-gen/com/misano/R.java") |
  awk '$2 != $3 { print "resource id differs from R.java: " $1 " " $2 " (aapt " $3 ")"; bad = 1 } END { exit bad }'

# aapt's own com.misano R is not compiled: the committed R.java is the app's.
mv "$T/aapt-gen/com/misano/R.java" "$T/aapt-R.java"; rm -rf "$T/aapt-gen/com"
cp -r "$T/aapt-gen/." "$T/generated-sources/aapt/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.misano
PROPS
