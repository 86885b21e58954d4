#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
class path (target/classes), rewrites their resources into a form Debian's aapt 1 can link, runs
aapt to make R (for the app and every AAR package) and target/resources.ap_ (assets included),
and writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(ROOT, "target")
AAR_DIR = os.path.join(TARGET, "aar")
UNPACKED = os.path.join(TARGET, "aar-unpacked")
AAR_RES = os.path.join(TARGET, "aar-res")
CLASSES = os.path.join(TARGET, "classes")
TEST_CLASSES = os.path.join(TARGET, "test-classes")
R_DIR = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.ap_")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# Qualifiers newer than the framework aapt links against (API 30 and up) are left out.
SKIP_DIR = re.compile(r"-v3\d\b|-v[4-9]\d\b")
# Attributes of the platform newer than Debian's framework-res, declared in the app instead.
NEW_ANDROID_ATTRS = {"lStar": "float"}


def aars():
    found = []
    if not os.path.isdir(AAR_DIR):
        return found
    for dirpath, _, files in os.walk(AAR_DIR):
        for f in files:
            if f.endswith(".aar"):
                found.append(os.path.join(dirpath, f))
    return sorted(found)


def unpack(aar):
    name = os.path.splitext(os.path.basename(aar))[0]
    dest = os.path.join(UNPACKED, name)
    stamp = dest + ".stamp"
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return dest
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for member in z.namelist():
                    if member.endswith(".class") and not member.startswith("META-INF/"):
                        z.extract(member, CLASSES)
    open(stamp, "w").close()
    return dest


def package_of(manifest):
    with open(manifest, encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)">\s*[-\d.]+%\s*</dimen>')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def rewrite_values(text, macros):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    text = PERCENT_DIMEN.sub(lambda m: '<item name="%s" type="fraction">%s</item>'
                             % (m.group(1), m.group(0).split(">")[1].split("<")[0].strip()), text)
    return MACRO.sub("", text)


def rewrite_any(text, macros):
    for name, value in macros.items():
        if name.startswith("@dimen/"):
            text = re.sub(re.escape(name) + r"\b", "@fraction/" + name[7:], text)
        else:
            text = text.replace("@macro/" + name, value)
    text = text.replace('="@id/', '="@+id/')
    for attr in NEW_ANDROID_ATTRS:
        text = text.replace("android:" + attr, attr)
    return text


def copy_res(src, dest, macros):
    stamp = dest + ".stamp"
    if os.path.exists(stamp):
        return
    shutil.rmtree(dest, ignore_errors=True)
    for d in sorted(os.listdir(src)):
        if SKIP_DIR.search(d):
            continue
        sd = os.path.join(src, d)
        if not os.path.isdir(sd):
            continue
        os.makedirs(os.path.join(dest, d), exist_ok=True)
        for f in os.listdir(sd):
            sp, dp = os.path.join(sd, f), os.path.join(dest, d, f)
            if f.endswith(".xml"):
                with open(sp, encoding="utf-8") as fh:
                    text = fh.read()
                if d.startswith("values"):
                    text = rewrite_values(text, macros)
                text = rewrite_any(text, macros)
                with open(dp, "w", encoding="utf-8") as fh:
                    fh.write(text)
            else:
                shutil.copyfile(sp, dp)
    open(stamp, "w").close()


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d in os.listdir(res):
            if not d.startswith("values"):
                continue
            for f in os.listdir(os.path.join(res, d)):
                if f.endswith(".xml"):
                    with open(os.path.join(res, d, f), encoding="utf-8") as fh:
                        text = fh.read()
                        for m in MACRO.finditer(text):
                            macros[m.group(1)] = m.group(2).strip()
                        # a percent dimen becomes a fraction, and so do references to it
                        for m in PERCENT_DIMEN.finditer(text):
                            macros["@dimen/" + m.group(1)] = None
    return macros


def main():
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    os.makedirs(R_DIR, exist_ok=True)
    packages, res_dirs = [], []
    for aar in aars():
        dest = unpack(aar)
        pkg = package_of(os.path.join(dest, "AndroidManifest.xml"))
        res = os.path.join(dest, "res")
        if pkg and os.path.isdir(res) and os.listdir(res):
            packages.append(pkg)
            res_dirs.append(res)
    macros = collect_macros(res_dirs)
    linked = []
    for res in res_dirs:
        dest = os.path.join(AAR_RES, os.path.basename(os.path.dirname(res)))
        copy_res(res, dest, macros)
        linked.append(dest)
    attrs_dir = os.path.join(AAR_RES, "_platform_attrs", "values")
    os.makedirs(attrs_dir, exist_ok=True)
    with open(os.path.join(attrs_dir, "attrs.xml"), "w", encoding="utf-8") as fh:
        fh.write("<resources>\n")
        for attr, fmt in NEW_ANDROID_ATTRS.items():
            fh.write('    <attr name="%s" format="%s"/>\n' % (attr, fmt))
        fh.write("</resources>\n")
    linked.append(os.path.dirname(attrs_dir))

    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", R_DIR, "-M", MANIFEST]
    if os.path.isdir(RES):
        cmd += ["-S", RES]
    for res in linked:
        cmd += ["-S", res]
    extra = [p for p in dict.fromkeys(packages) if p != package_of(MANIFEST)]
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    cmd += ["-I", FRAMEWORK, "-F", APK]
    result = subprocess.run(cmd)
    if result.returncode != 0:
        sys.exit(result.returncode)
    # The libraries' code reads a styleable index of such an attribute as <Styleable>_android_<attr>.
    for dirpath, _, files in os.walk(R_DIR):
        for f in [os.path.join(dirpath, f) for f in files if f == "R.java"]:
            with open(f, encoding="utf-8") as fh:
                text = fh.read()
            for attr in NEW_ANDROID_ATTRS:
                text = re.sub(r"public static final int (\w+)_%s = (\d+);" % attr,
                              r"\g<0> public static final int \1_android_%s = \2;" % attr, text)
            with open(f, "w", encoding="utf-8") as fh:
                fh.write(text)

    config_dir = os.path.join(TEST_CLASSES, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as fh:
        fh.write("android_merged_manifest=%s\n" % MANIFEST)
        fh.write("android_resource_apk=%s\n" % APK)
        fh.write("android_custom_package=%s\n" % package_of(MANIFEST))


if __name__ == "__main__":
    main()
