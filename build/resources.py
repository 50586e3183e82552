#!/usr/bin/env python3
"""Maven's generate-sources step (see ../shared/android-build.md): puts each AAR's classes on the class path,
links the app's and the AARs' resources with Debian's aapt v1 and compiles every R class."""
import glob, io, os, re, shutil, subprocess, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                zipfile.ZipFile(io.BytesIO(z.read(name))).extractall(dest)


def rewrite(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<attr( [^>]*)?>', lambda m: re.sub(r' format="[^"]*"', "", m.group(0))
                  if 'name="android:' in m.group(0) else m.group(0), text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text.replace('"@id/', '"@+id/')


def main():
    main_aars = sorted(glob.glob(f"{T}/aar/main/*.aar"))
    names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        unpack_classes(aar, f"{T}/classes")
    for aar in glob.glob(f"{T}/aar/test/*.aar"):
        if os.path.basename(aar) not in names:
            unpack_classes(aar, f"{T}/test-classes")

    shutil.rmtree(f"{T}/aar-res", ignore_errors=True)
    res_dirs, packages, macros = [], ["com.mobile.common"], {}
    for aar in main_aars:
        out = f"{T}/aar-res/{os.path.basename(aar)[:-4]}"
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist() if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
        for d in glob.glob(f"{out}/res/*-v3[0-9]*"):
            shutil.rmtree(d)
        for f in glob.glob(f"{out}/res/values*/*.xml"):
            for k, v in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', open(f, encoding="utf-8").read(), re.S):
                macros[k] = v
        if os.path.isdir(f"{out}/res"):
            res_dirs.append(f"{out}/res")
        if os.path.exists(f"{out}/R.txt") and os.path.getsize(f"{out}/R.txt") > 0:
            packages.append(re.search(r'package="([^"]+)"', open(f"{out}/AndroidManifest.xml").read()).group(1))
    for f in glob.glob(f"{T}/aar-res/*/res/*/*.xml"):
        text = open(f, encoding="utf-8").read()
        new = rewrite(text, macros)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)

    # androidx.core's styleables name android:lStar (API 31), which framework-res.apk (API 29) lacks.
    lstar = f"{T}/lstar"
    os.makedirs(f"{lstar}/res/values", exist_ok=True)
    open(f"{lstar}/AndroidManifest.xml", "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    open(f"{lstar}/res/values/attrs.xml", "w").write(
        '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", f"{lstar}/AndroidManifest.xml", "-S", f"{lstar}/res",
                    "-I", FRAMEWORK, "-F", f"{lstar}/lstar.apk"], check=True, stderr=subprocess.DEVNULL)

    gen = f"{T}/generated-r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-I", f"{lstar}/lstar.apk", "--extra-packages", ":".join(sorted(set(packages))),
            "-J", gen, "-F", f"{T}/resources.ap_"]
    r = subprocess.run(cmd, stderr=subprocess.PIPE, text=True)
    print("\n".join(l for l in r.stderr.splitlines() if "0x01010647" not in l))  # the lStar link is meant
    if r.returncode:
        raise SystemExit(r.returncode)
    subprocess.run(["javac", "-nowarn", "-d", f"{T}/classes"] + glob.glob(f"{gen}/**/R.java", recursive=True), check=True)


if __name__ == "__main__":
    main()
