# Unpacks the support/test AARs into the class folders and makes R and resources.ap_ with aapt.
set -e
T=${1:-target}; X=$T/aar-x; res=(); pkgs=()
rm -rf $X $T/generated-sources/r; mkdir -p $T/generated-sources/r
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $(find $T/aar/$scope -name '*.aar' | sort); do
    d=$X/$scope/$(basename $aar .aar); mkdir -p $d; unzip -qo $aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
      [ -f $j ] || continue
      unzip -qo $j -d $out || [ $? = 11 ]
    done
    [ $scope = main ] || continue
    [ -n "$(ls -A $d/res 2>/dev/null)" ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -0 wav -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $T/generated-sources/r -F $T/resources.ap_
