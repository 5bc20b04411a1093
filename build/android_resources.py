#!/usr/bin/env python3
"""Builds what Gradle's Android plugin would, with Debian's aapt (Android 10, framework-res API 29).

usage: android_resources.py <project dir> <target dir> <service address>
Reads the AARs and jars that Maven copied to <target>/android-deps and writes:
  resources.ap_                    the app's resources merged with the libraries', for Robolectric
  android-libs.jar                 every library class (each classes.jar and libs/*.jar)
  generated-sources/android-r/     each library's R class, with aapt's numbers
  downloads/guanke-43.apk          the resource package, as the stand-in serves the current version
  hosts, service.p12, truststore.jks   classroom.example on this machine, and its certificate
The app's own R.java is checked in; res/values/public.xml keeps its numbers.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

project, target, address = sys.argv[1:4]
deps, unpacked = os.path.join(target, "android-deps"), os.path.join(target, "aar")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def read(path):
    with open(path, encoding="utf-8") as handle:
        return handle.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as handle:
        handle.write(text)


def for_aapt1(folder, text):
    """Rewrites newer resource syntax into forms that aapt 1 reads."""
    if folder.startswith("values"):
        text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
        text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                      r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
        text = re.sub(r"(<attr name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
    if folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    if "-v31" in folder:
        text = re.sub(r"@android:color/system_[a-z0-9_]+", "#FF808080", text)
    return text


libraries, jars = [], []
shutil.rmtree(unpacked, ignore_errors=True)
for name in sorted(os.listdir(deps)):
    source = os.path.join(deps, name)
    if name.endswith(".jar"):
        jars.append(source)
        continue
    folder = os.path.join(unpacked, name[:-4])
    with zipfile.ZipFile(source) as aar:
        aar.extractall(folder)
    jars += glob.glob(os.path.join(folder, "classes.jar")) + sorted(glob.glob(os.path.join(folder, "libs", "*.jar")))
    res = os.path.join(folder, "res")
    if os.path.isdir(res):
        for kind in os.listdir(res):
            for file in os.listdir(os.path.join(res, kind)):
                path = os.path.join(res, kind, file)
                if file.endswith(".xml"):
                    write(path, for_aapt1(kind, read(path)))
    package = re.search(r'package="([^"]+)"', read(os.path.join(folder, "AndroidManifest.xml"))).group(1)
    libraries.append((package, folder, res))

# aapt 1 knows no manifest attribute newer than API 29; Robolectric reads the full text manifest.
manifest = read(os.path.join(project, "src/main/AndroidManifest.xml"))
manifest = re.sub(r"\s+android:(dataExtractionRules|enableOnBackInvokedCallback)=\"[^\"]*\"", "", manifest)
write(os.path.join(target, "aapt/AndroidManifest.xml"), manifest)
symbols = os.path.join(target, "aapt/symbols")
for folder in (symbols, os.path.join(target, "aapt/gen")):
    os.makedirs(folder, exist_ok=True)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(target, "aapt/AndroidManifest.xml"),
           "-S", os.path.join(project, "src/main/res")]
for package, folder, res in libraries:
    command += ["-S", res] if os.path.isdir(res) else []
command += ["-I", FRAMEWORK, "-J", os.path.join(target, "aapt/gen"), "-F", os.path.join(target, "resources.ap_"),
            "--output-text-symbols", symbols]
subprocess.run(command, check=True)

# Each library's classes read their own R class: its R.txt names, aapt's numbers.
numbers = {}
for line in read(os.path.join(symbols, "R.txt")).splitlines():
    kind, type_, name, value = line.split(" ", 3)
    numbers[(type_, name)] = (kind, value)
generated = os.path.join(target, "generated-sources/android-r")
shutil.rmtree(generated, ignore_errors=True)
for package, folder, res in libraries:
    names = os.path.join(folder, "R.txt")
    if not os.path.exists(names):
        continue
    types = {}
    for line in read(names).splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in numbers:
            kind, value = numbers[(parts[1], parts[2])]
            types.setdefault(parts[1], []).append(f"        public static {kind} {parts[2]} = {value};")
    body = "".join(f"    public static final class {type_} {{\n" + "\n".join(fields) + "\n    }\n"
                   for type_, fields in sorted(types.items()))
    write(os.path.join(generated, package.replace(".", "/"), "R.java"),
          f"package {package};\n\npublic final class R {{\n{body}}}\n")

with zipfile.ZipFile(os.path.join(target, "android-libs.jar"), "w", zipfile.ZIP_DEFLATED) as merged:
    seen = set()
    for jar in jars:
        with zipfile.ZipFile(jar) as part:
            for entry in part.namelist():
                if entry not in seen and not entry.endswith("/") and not entry.startswith("META-INF/"):
                    seen.add(entry)
                    merged.writestr(entry, part.read(entry))

os.makedirs(os.path.join(target, "downloads"), exist_ok=True)
shutil.copy(os.path.join(target, "resources.ap_"), os.path.join(target, "downloads/guanke-43.apk"))
write(os.path.join(target, "hosts"), address + " classroom.example\n")
store, trust, cert = (os.path.join(target, name) for name in ("service.p12", "truststore.jks", "service.cer"))
if not os.path.exists(trust):
    keytool = ["keytool", "-noprompt", "-storepass", "changeit"]
    subprocess.run(keytool + ["-genkeypair", "-alias", "service", "-keyalg", "RSA", "-keysize", "2048",
                              "-validity", "3650", "-dname", "CN=classroom.example", "-ext", "SAN=dns:classroom.example",
                              "-storetype", "PKCS12", "-keystore", store], check=True)
    subprocess.run(keytool + ["-exportcert", "-alias", "service", "-keystore", store, "-file", cert], check=True)
    subprocess.run(keytool + ["-importcert", "-alias", "service", "-file", cert, "-storetype", "JKS",
                              "-keystore", trust], check=True)
