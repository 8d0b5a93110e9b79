#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the AARs' classes onto the class path,
# makes R and the resource apk with Debian's aapt, writes Robolectric's test config and the
# backend stand-in's self-signed certificate (key store and trust store).
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case $name in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qqo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ] # 11: nothing but META-INF
    fi
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=pl.tormedor.killbo
PROPS
if [ ! -f "$T/stub-truststore.p12" ]; then
  hosts=$(awk '{for (i = 2; i <= NF; i++) if ($i != "localhost" && $i != "untrusted.example") printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext "SAN=$hosts" -keystore "$T/stub-keystore.p12" -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias stub -keystore "$T/stub-keystore.p12" -storepass changeit -file "$T/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$T/stub.crt" -keystore "$T/stub-truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
