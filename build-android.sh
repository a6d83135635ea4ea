#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, makes R and the resource package with aapt,
# and makes the keys and the signed update APK (version 2, 1.1.0) that the tests serve.
set -euo pipefail
cd target
rm -rf unpacked generated-sources/r && mkdir -p unpacked generated-sources/r classes test-classes
res=() packages=()
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Robolectric needs the androidx.test AARs on the test classpath only.
  case $dir in *monitor*|*espresso*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> in values.xml.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt_package() {
  aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk "$@"
}
extra=$(IFS=:; echo "${packages[*]}")
aapt_package -m -J generated-sources/r --extra-packages "$extra" -F app.ap_
aapt_package --version-code 2 --version-name 1.1.0 --replace-version -F update-unsigned.apk
rm -f tls.p12 signing.p12
keytool -genkeypair -keystore tls.p12 -storetype PKCS12 -storepass changeit -alias tls -keyalg RSA \
  -dname CN=media.example -ext SAN=dns:media.example -validity 3650
keytool -genkeypair -keystore signing.p12 -storetype PKCS12 -storepass changeit -alias signing \
  -keyalg RSA -dname CN=TellaTo -validity 3650
apksigner sign --ks signing.p12 --ks-pass pass:changeit --v4-signing-enabled false \
  --out update.apk update-unsigned.apk
