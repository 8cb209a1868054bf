#!/usr/bin/env bash
# Maven's generate-sources step. Puts the AARs' classes in target/classes, merges the manifests as
# Android's build does, and compiles the app's and the libraries' resources with Debian's aapt into
# the apk that Robolectric reads (target/resources.apk), with the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/lib $t/fw $t/generated-sources/r
mkdir -p $t/assets $t/lib $t/classes $t/generated-sources/r $t/fw/res/values

# Framework resources newer than Debian's API 29 framework that the libraries name, at their ids.
{
  echo '<resources>'
  while read -r type name id; do
    case $type in
      attr)  echo "<attr name=\"$name\" format=\"float|boolean\"/>" ;;
      color) echo "<color name=\"$name\">#000000</color>" ;;
      dimen) echo "<dimen name=\"$name\">0dp</dimen>" ;;
    esac
    echo "<public type=\"$type\" name=\"$name\" id=\"$id\"/>"
  done < build/framework-after-api29.txt
  echo '</resources>'
} > $t/fw/res/values/values.xml
echo '<manifest package="android"/>' > $t/fw/AndroidManifest.xml
aapt package -f -x -M $t/fw/AndroidManifest.xml -S $t/fw/res -F $t/fw/framework-after-api29.apk 2> $t/aapt.log

resdirs=() packages=() manifests=()
for aar in $t/aar/*.aar; do
  d=$t/lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  for jar in "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  manifests+=("$d/AndroidManifest.xml")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt1 does not read <id name="x"/>: the same id as an item.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$d/res")
  fi
done

python3 - $t/AndroidManifest.xml src/main/AndroidManifest.xml "${manifests[@]}" <<'PY'
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
out, app_file, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
root = ET.parse(app_file).getroot()
package = root.get('package')
app = root.find('application')
def named(parent, el):
    return next((e for e in parent.findall(el.tag) if e.get(A + 'name') == el.get(A + 'name')), None)
for lib in libs:
    lib_root = ET.parse(lib).getroot()
    for el in lib_root:
        if el.tag in ('permission', 'uses-permission') and named(root, el) is None:
            root.insert(1, el)
    lib_app = lib_root.find('application')
    if lib_app is None:
        continue
    for k, v in lib_app.attrib.items():
        app.attrib.setdefault(k, v)
    for el in lib_app:
        same = named(app, el)
        if same is None:
            app.append(el)
        else:
            same.extend(c for c in el if named(same, c) is None)
for el in root.iter():
    for k in [k for k in el.attrib if k.startswith('{http://schemas.android.com/tools}')]:
        del el.attrib[k]
    for k, v in el.attrib.items():
        el.set(k, v.replace('${applicationId}', package))
ET.ElementTree(root).write(out, encoding='utf-8', xml_declaration=True)
PY

extra=$(printf '%s\n' "${packages[@]}" | grep -vxE 'fr.drasarix.meteo.widget|androidx.recyclerview|androidx.lifecycle.runtime' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $t/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I $framework -I $t/fw/framework-after-api29.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.apk 2> $t/aapt.log ||
  { grep -v "ResourceType W" $t/aapt.log; exit 1; }
# The committed R.java files stand for these three packages.
rm -f $t/generated-sources/r/fr/drasarix/meteo/widget/R.java \
  $t/generated-sources/r/androidx/recyclerview/R.java $t/generated-sources/r/androidx/lifecycle/runtime/R.java
