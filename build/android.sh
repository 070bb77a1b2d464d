#!/bin/bash
# Build step (generate-sources): unpacks the AAR dependencies onto the class path, makes R with
# Debian's aapt for the app and for the library packages that read their R, and writes the
# resource apk and the test config that Robolectric reads.
set -euo pipefail
base=$1
framework=$2
out=$base/target
aars=$out/aar
gen=$out/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/assets"

res_args=()
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor format= on redeclared android: attributes
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

# aapt v1 reads no forward @id references: declare every @+id of the libraries' layouts first
mkdir -p "$out/ids/values"
{ echo '<resources>'
  cat "$aars"/*/res/layout*/*.xml 2>/dev/null | grep -o '@+id/[A-Za-z0-9_]*' | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$out/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -S "$out/ids" -A "$base/src/main/assets" \
  -J "$gen" -F "$out/resources.ap_" --output-text-symbols "$out"

# R classes of the library packages, with the app's ids
for dir in "$aars"/*; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != io.vinci.android ] || continue
  [ -f "$gen/${pkg//.//}/R.java" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); app[k] = v; next }
    { k = $2 " " $3; if (!(k in app) || seen[k]++) next
      types[$2] = 1
      decl[$2] = decl[$2] "    public static " $1 " " $3 " = " app[k] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in types) print "  public static final class " t " {\n" decl[t] "  }"
          print "}" }' "$out/R.txt" "$dir/R.txt" | sed 's/= { \(.*\) };/= { \1 };/' > "$gen/${pkg//.//}/R.java"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=io.vinci.android
PROPS
