#!/bin/sh
# Run by Maven before compiling, as there is no Android SDK: androidx AARs on the class path, resources by aapt.
set -e
L=target/aar
if [ ! -f $L/done ]; then
  rm -rf $L; mkdir -p $L/res target/classes
  mvn -q dependency:copy -Dartifact=org.jetbrains.kotlin:kotlin-compose-compiler-plugin:2.1.0 -DoutputDirectory=target
  while read g v as; do
    case $g in org.*) ;; *) g=androidx.$g;; esac # groups are androidx's, but for org.*
    for a in $as; do
    mvn -q dependency:copy -Dartifact=$g:${a%@jar}:$v:$(case $a in *@jar) echo jar;; *) echo aar;; esac) -DoutputDirectory=$L/lib
  done; done <<EOF
activity 1.9.3 activity activity-compose
arch.core 2.2.0 core-runtime core-common@jar
compose.animation 1.7.6 animation-android animation-core-android
compose.foundation 1.7.6 foundation-android foundation-layout-android
compose.material 1.7.6 material-ripple-android
compose.runtime 1.7.6 runtime-android runtime-saveable-android
compose.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-test-android ui-test-junit4-android
compose.material3 1.3.1 material3-android
core 1.13.1 core core-ktx
customview 1.0.0 customview-poolingcontainer
emoji2 1.3.0 emoji2
savedstate 1.2.1 savedstate
startup 1.1.1 startup-runtime
tracing 1.1.0 tracing
lifecycle 2.8.7 lifecycle-livedata-core lifecycle-viewmodel-savedstate lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-common-jvm@jar
work 2.9.1 work-runtime work-testing
room 2.5.0 room-runtime room-common@jar
sqlite 2.3.0 sqlite sqlite-framework
collection 1.4.4 collection-jvm@jar
test 1.5.0 core
test 1.8.0 monitor
test.ext 1.1.5 junit
test.espresso 3.5.0 espresso-core
test.espresso 3.7.0 espresso-idling-resource
org.hamcrest 1.3 hamcrest-library@jar
org.jetbrains.kotlinx 1.7.3 kotlinx-coroutines-android@jar kotlinx-coroutines-core-jvm@jar kotlinx-coroutines-test-jvm@jar
EOF
  for f in $L/lib/*; do
    d=$L/res/${f##*/}; mkdir $d; unzip -qo $f -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d target/classes || cp -r $d/. target/classes
    [ -s $d/R.txt ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml >> $L/packages
  done
  # aapt v1 takes no <id name/>; framework-res (API 29) has no android:lStar
  find $L/res -name 'values*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
  touch $L/done
fi
mkdir -p target/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(ls -d $L/res/*/res | sed 's/^/-S /') \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(paste -sd: $L/packages) -J target/gen -F target/resources.ap_
rm target/gen/ru/peldalix/app/R.java
javac -nowarn -d target/classes $(find target/gen -name R.java)
