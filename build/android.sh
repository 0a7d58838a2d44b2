#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (Maven puts none on a class path) and packages the
# resources with Debian's aapt. Called by maven-antrun-plugin in the initialize phase:
#   android.sh JAR_TOOL FRAMEWORK_RES_APK "MAIN_AARS" "TEST_AARS"
set -euo pipefail
jar=$1 framework=$2 main_aars=$3 test_aars=$4
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

unpack() { # unpack AAR, its classes go into folder CLASSES
	local aar=$1 classes=$2 dir="$target/aar/$(basename "$1" .aar)"
	rm -rf "$dir" && mkdir -p "$dir"
	(cd "$dir" && "$jar" xf "$aar")
	if [ -f "$dir/classes.jar" ]; then (cd "$classes" && "$jar" xf "$OLDPWD/$dir/classes.jar"); fi
}
for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $test_aars; do unpack "$aar" "$target/test-classes"; done

# Debian's aapt does not know the attribute android:lStar that one line of core's values use.
core=$(ls -d "$target"/aar/core-[0-9]*/res)
browser=$(ls -d "$target"/aar/browser-[0-9]*/res)
rm -rf "$target/core-res" && cp -r "$core" "$target/core-res"
grep -v 'android:lStar' "$core/values/values.xml" > "$target/core-res/values/values.xml"

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res -S "$target/core-res" -S "$browser" \
	-I "$framework" --extra-packages androidx.core:androidx.browser \
	-J "$target/generated-sources/aapt" -F "$target/eossdk-res.apk"
# The library's own R.java is hand-written, with the ids that public.xml keeps.
rm -f "$target/generated-sources/aapt/com/evrivel/mobile/eossdk/R.java"
