#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin copied every AAR of the dependency tree to target/aar/<groupId>.<artifactId>.aar.
# 1. explodes each AAR to target/aar/<groupId>.<artifactId>/ and unpacks its classes.jar into
#    target/classes, which is on javac's and surefire's class path (a system-scope dependency cannot
#    be used: Maven resolves it before the first plugin of the build runs);
# 2. compiles src/main/res plus the AARs' res/ with aapt (v1) into target/raqeb.ap_ and the R.java files.
set -e
T=target; A=$T/aar
x() { mkdir -p "$2"; if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (f=$PWD/$1; cd "$2" && jar xf "$f"); fi; }
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf "$d"
  x "$f" "$d"
  x "$d/classes.jar" $T/classes
done
mkdir -p $T/generated-sources/r
# -S order is precedence (first wins): the app, then each library before the libraries it depends on.
# --extra-packages: every library package whose classes.jar uses its own R class.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res \
  -S $A/com.getbase.floatingactionbutton/res \
  -S $A/com.android.support.design/res \
  -S $A/com.android.support.appcompat-v7/res \
  -S $A/com.android.support.recyclerview-v7/res \
  -S $A/com.android.support.cardview-v7/res \
  -S $A/com.android.support.transition/res \
  -S $A/com.android.support.coordinatorlayout/res \
  -S $A/com.android.support.support-media-compat/res \
  -S $A/com.android.support.support-compat/res \
  --extra-packages com.getbase.floatingactionbutton:android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.transition:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
  -J $T/generated-sources/r \
  -F $T/raqeb.ap_
