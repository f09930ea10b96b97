#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unzips each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes).
2. Compiles each AAR's res/ and src/main/res with Debian's aapt2, fixing the AARs' res for that aapt2 first
   (qualifiers above API 29 dropped, <macro> inlined, core's android:lStar attr made local), then links them
   against framework-res.apk into target/resources.apk, with R.java for the app and each library package.
3. Writes Robolectric's com/android/tools/test_config.properties so tests load the app's manifest and resources.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(BASE, "target")
WORK = os.path.join(TARGET, "android")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
RES = os.path.join(BASE, "src", "main", "res")
ASSETS = os.path.join(BASE, "src", "main", "assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APK = os.path.join(TARGET, "resources.apk")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
# packages the app's code imports R from, besides the manifest's own
APP_R_PACKAGES = ["com.zalvotec.AnyFileManager", "com.solvelin.appsupport", "com.solvelin.selfadview",
                  "com.zalvotec.components"]
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def aar_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def aar_name(aar):
    return os.path.basename(aar)[:-len(".aar")]


def unpack_classes(aar, dest):
    done = os.path.join(WORK, "classes", aar_name(aar) + ".done")
    if os.path.exists(done) and os.path.exists(dest):
        return
    os.makedirs(dest, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                jar_path = os.path.join(WORK, "classes", aar_name(aar) + "-" + entry.replace("/", "_"))
                with open(jar_path, "wb") as out:
                    out.write(z.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    members = [m for m in jar.namelist() if not m.startswith("META-INF/") and m != "module-info.class"]
                    jar.extractall(dest, members)
    open(done, "w").close()


def api_too_high(folder):
    return any(int(n) > 29 for n in re.findall(r"-v(\d+)(?=-|$)", folder))


def unpack_res(aar):
    """Extracts the AAR's res/ fixed for aapt2 2.19; returns (res dir or None, package, has R.txt entries)."""
    out = os.path.join(WORK, "res", aar_name(aar))
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = ET.fromstring(z.read("AndroidManifest.xml"))
        package = manifest.get("package")
        has_r = "R.txt" in names and z.read("R.txt").strip() != b""
        if not any(n.startswith("res/") and not n.endswith("/") for n in names):
            return None, package, has_r
        if not os.path.exists(out + ".done"):
            shutil.rmtree(out, ignore_errors=True)
            for n in names:
                parts = n.split("/")
                if n.startswith("res/") and not n.endswith("/") and len(parts) == 3 and not api_too_high(parts[1]):
                    z.extract(n, out)
            open(out + ".done", "w").close()
    return os.path.join(out, "res"), package, has_r


MACRO = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')


def fix_res(res_dirs):
    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if folder.startswith("values"):
                for f in os.listdir(os.path.join(res, folder)):
                    text = open(os.path.join(res, folder, f), encoding="utf-8").read()
                    macros.update(MACRO.findall(text))
    for res in res_dirs:
        for folder in os.listdir(res):
            for f in os.listdir(os.path.join(res, folder)):
                if not f.endswith(".xml"):
                    continue
                path = os.path.join(res, folder, f)
                text = open(path, encoding="utf-8").read()
                fixed = MACRO.sub("", text)
                if "@macro/" in fixed:
                    fixed = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], fixed)
                fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)


def aapt2(*args):
    result = subprocess.run(["aapt2", *args], capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt2 " + args[0] + " failed")


def main():
    os.makedirs(os.path.join(WORK, "classes"), exist_ok=True)
    main_aars = aar_list("aars-main.txt")
    test_aars = [a for a in aar_list("aars-test.txt") if a not in main_aars]
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, "classes"))
    for aar in test_aars:
        unpack_classes(aar, os.path.join(TARGET, "test-classes"))

    libraries = []
    for aar in main_aars:
        res, package, has_r = unpack_res(aar)
        if res:
            libraries.append((aar, res))
        if has_r and package not in APP_R_PACKAGES:
            APP_R_PACKAGES.append(package)
    fix_res([res for _, res in libraries])

    flats = []
    for aar, res in libraries:
        flat = os.path.join(WORK, aar_name(aar) + ".flat.zip")
        if not os.path.exists(flat):
            aapt2("compile", "--dir", res, "-o", flat)
        flats.append(flat)
    app_flat = os.path.join(WORK, "app.flat.zip")
    if os.path.exists(app_flat):
        os.remove(app_flat)
    if os.path.isdir(RES) and os.listdir(RES):
        aapt2("compile", "--dir", RES, "-o", app_flat)
        flats.append(app_flat)

    shutil.rmtree(R_DIR, ignore_errors=True)
    os.makedirs(R_DIR)
    link = ["link", "-I", FRAMEWORK, "--manifest", MANIFEST, "--java", R_DIR, "-o", APK, "--auto-add-overlay",
            "--extra-packages", ":".join(APP_R_PACKAGES), flats[0]]
    for flat in flats[1:]:
        link += ["-R", flat]
    if os.path.isdir(ASSETS):
        link += ["-A", ASSETS]
    aapt2(*link)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (MANIFEST, APK, ET.parse(MANIFEST).getroot().get("package")))


if __name__ == "__main__":
    main()
