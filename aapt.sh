#!/usr/bin/env bash
# Run by maven-antrun-plugin with the path of every AAR dependency: unpacks each AAR's classes into
# target/classes, runs Debian's aapt over the app's and the AARs' resources (R for every package
# and target/app.ap_ for Robolectric), then compiles the R classes into target/classes.
set -e
out=target/aar
rm -rf $out
mkdir -p $out/gen target/classes
res=(-S src/main/res)
pkgs=com.dalvenia.alrilix.yandexmail
for aar in "$@"; do
  d=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F target/app.ap_ --extra-packages "$pkgs"
javac -encoding UTF-8 -nowarn -d target/classes $(find $out/gen -name R.java)
