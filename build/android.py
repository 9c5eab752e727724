#!/usr/bin/env python3
"""Maven's Android step (pom.xml runs it at generate-sources).

Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on
the class path (target/classes), rewrites their resources for Debian's aapt v1, links the app's
resources into target/resources.ap_ with R.java, writes each library's R class, Robolectric's
test_config.properties and the site stand-in's keystore (stubs/hosts names its hosts).
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
main = os.path.join(base, "src", "main")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def rewrite_res(res):
    """aapt v1 does not read some aapt2 forms; rewrite them in place."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        folder = os.path.basename(os.path.dirname(path))
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if folder.startswith("values"):
            new = re.sub(r"<id name=", '<item type="id" name=', new)
            new = new.replace("</id>", "</item>")
            new = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                         lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
        else:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        out = os.path.join(target, "aar", os.path.basename(aar)[:-4])
        done = os.path.join(out, ".done")
        if not os.path.exists(done):
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for n in z.namelist():
                            if n.endswith(".class") or not n.startswith("META-INF/"):
                                z.extract(n, classes)
            if os.path.isdir(os.path.join(out, "res")):
                rewrite_res(os.path.join(out, "res"))
            open(done, "w").close()
        libs.append(out)
    return libs


def write_if_changed(path, text):
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            if f.read() == text:
                return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def read_symbols(path):
    """R.txt lines: '<type> <class> <name> <value>'."""
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(" ", 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def library_r_classes(libs, app_symbols):
    packages = {}
    for lib in libs:
        rtxt, manifest = os.path.join(lib, "R.txt"), os.path.join(lib, "AndroidManifest.xml")
        if not (os.path.exists(rtxt) and os.path.exists(manifest)):
            continue
        with open(manifest, encoding="utf-8") as f:
            pkg = re.search(r'package="([^"]+)"', f.read()).group(1)
        if pkg == "com.norvino.ewitkey":
            continue
        packages.setdefault(pkg, set()).update(read_symbols(rtxt).keys())
    for pkg, keys in packages.items():
        by_class = {}
        for cls, name in sorted(keys):
            if (cls, name) in app_symbols:
                by_class.setdefault(cls, []).append((name, app_symbols[(cls, name)]))
        lines = ["package %s;" % pkg, "", "public final class R {"]
        for cls, fields in sorted(by_class.items()):
            lines.append("  public static final class %s {" % cls)
            for name, (typ, value) in fields:
                lines.append("    public static %s %s = %s;" % (typ, name, value))
            lines.append("  }")
        lines.append("}")
        write_if_changed(os.path.join(gen, pkg.replace(".", "/"), "R.java"), "\n".join(lines) + "\n")


def link(libs):
    res_dirs = [os.path.join(main, "res")] + [os.path.join(l, "res") for l in libs
                                              if os.path.isdir(os.path.join(l, "res"))]
    tmp = os.path.join(target, "r-tmp")
    os.makedirs(tmp, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--max-res-version", "29", "-M", os.path.join(main, "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", tmp, "-F", os.path.join(target, "resources.ap_"),
           "--output-text-symbols", target]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(os.path.join(main, "assets")):
        cmd += ["-A", os.path.join(main, "assets")]
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL)
    for path in glob.glob(os.path.join(tmp, "**", "R.java"), recursive=True):
        with open(path, encoding="utf-8") as f:
            write_if_changed(os.path.join(gen, os.path.relpath(path, tmp)), f.read())


def test_config():
    write_if_changed(os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties"),
                     "android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norvino.ewitkey\n"
                     % (os.path.join(main, "AndroidManifest.xml"), os.path.join(target, "resources.ap_")))


def keystore():
    store = os.path.join(target, "site.jks")
    hosts = os.path.join(base, "stubs", "hosts")
    if os.path.exists(store) or not os.path.exists(hosts):
        return
    with open(hosts, encoding="utf-8") as f:
        names = sorted({n for line in f for n in line.split()[1:]})
    subprocess.run(["keytool", "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=site stand-in", "-storetype", "JKS",
                    "-ext", "SAN=" + ",".join("dns:" + n for n in names),
                    "-keystore", store, "-storepass", "changeit", "-keypass", "changeit"],
                   check=True, stdout=subprocess.DEVNULL)


libs = unpack_aars()
link(libs)
library_r_classes(libs, read_symbols(os.path.join(target, "R.txt")))
test_config()
keystore()
