#!/usr/bin/env python3
"""The Android part of the Maven build, run by antrun in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes
go to target/classes or target/test-classes, their res/ and manifests are gathered. Merges the
libraries' manifest components into src/main/AndroidManifest.xml, packages every res/ with
Debian's aapt against framework-res.apk (R classes for the app and each library; the committed
R.java stays, values/public.xml pins its ids), and writes Robolectric's test_config.properties.
Usage: python3 build/android.py /usr/share/android-framework-res/framework-res.apk
"""
import copy
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
NAME = "{%s}name" % ANDROID
APP_PACKAGE = "ru.callerex.app"
TARGET = "target"
SKIPPED_RES = re.compile(r"^[a-z]+-(.+-)?v3[1-6]$")

ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def unpack(scope, classes_dir):
    """Unzips each AAR of a scope once; returns [(res dir or None, manifest path)]."""
    libraries = []
    root = os.path.join(TARGET, "aars", scope)
    if not os.path.isdir(root):
        return libraries
    os.makedirs(classes_dir, exist_ok=True)
    for artifact in sorted(os.listdir(root)):
        folder = os.path.join(root, artifact)
        aars = [f for f in os.listdir(folder) if f.endswith(".aar")]
        if not aars:
            continue
        out = os.path.join(TARGET, "aar", scope, artifact)
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(folder, aars[0])) as aar:
                aar.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as classes:
                        classes.extractall(classes_dir)
            fix_res(os.path.join(out, "res"))
        res = os.path.join(out, "res")
        libraries.append((res if os.path.isdir(res) else None, os.path.join(out, "AndroidManifest.xml")))
    return libraries


def fix_res(res):
    """Leaves out what aapt v1 (API 29) rejects in library resources."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        path = os.path.join(res, folder)
        if SKIPPED_RES.match(folder):
            shutil.rmtree(path)
        elif folder.startswith("values"):
            for name in os.listdir(path):
                file = os.path.join(path, name)
                with open(file, encoding="utf-8") as f:
                    text = f.read()
                fixed = re.sub(r"<id name=", '<item type="id" name=', text)
                fixed = re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", fixed)
                if fixed != text:
                    with open(file, "w", encoding="utf-8") as f:
                        f.write(fixed)


def merge_manifests(manifests, merged_path):
    """Adds the libraries' permissions and application components to the app's manifest."""
    tree = ET.parse("src/main/AndroidManifest.xml")
    app_root = tree.getroot()
    application = app_root.find("application")
    components = {(c.tag, c.get(NAME)): c for c in application}
    permissions = {p.get(NAME) for p in app_root if p.tag in ("uses-permission", "permission")}
    for path in manifests:
        if not os.path.isfile(path):
            continue
        with open(path, encoding="utf-8") as f:
            text = f.read().replace("${applicationId}", APP_PACKAGE)
        lib = ET.fromstring(text)
        lib_package = lib.get("package", "")
        for node in lib:
            if node.tag in ("uses-permission", "permission") and node.get(NAME) not in permissions:
                permissions.add(node.get(NAME))
                app_root.insert(list(app_root).index(application), strip_tools(node))
        for node in lib.findall("application/*"):
            if node.get("{%s}node" % TOOLS) == "remove":
                continue
            name = node.get(NAME, "")
            if name.startswith("."):
                name = lib_package + name
                node.set(NAME, name)
            key = (node.tag, name)
            if key in components:
                present = {m.get(NAME) for m in components[key].findall("meta-data")}
                for meta in node.findall("meta-data"):
                    if meta.get(NAME) not in present:
                        components[key].append(strip_tools(meta))
            else:
                components[key] = strip_tools(node)
                application.append(components[key])
    os.makedirs(os.path.dirname(merged_path), exist_ok=True)
    tree.write(merged_path, encoding="utf-8", xml_declaration=True)


def strip_tools(node):
    node = copy.deepcopy(node)
    for element in node.iter():
        for attribute in [a for a in element.attrib if a.startswith("{%s}" % TOOLS)]:
            del element.attrib[attribute]
    return node


def library_package(manifest):
    return ET.parse(manifest).getroot().get("package") if os.path.isfile(manifest) else None


def main(framework_res):
    libraries = unpack("main", os.path.join(TARGET, "classes"))
    libraries += unpack("test", os.path.join(TARGET, "test-classes"))
    merged = os.path.join(TARGET, "merged", "AndroidManifest.xml")
    merge_manifests([m for _, m in libraries], merged)
    packages = sorted({p for _, m in libraries for p in [library_package(m)] if p and p != APP_PACKAGE})
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
               "-M", merged, "-S", "src/main/res"]
    for res, _ in libraries:
        if res:
            command += ["-S", res]
    command += ["-I", framework_res, "--extra-packages", ":".join(packages),
                "-J", r_dir, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)
    # The committed R.java is the app's R; values/public.xml keeps aapt's ids equal to it.
    os.remove(os.path.join(r_dir, *APP_PACKAGE.split("."), "R.java"))
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=\nandroid_merged_assets=\n"
                "android_resource_apk=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath(os.path.join(TARGET, "resources.ap_")), APP_PACKAGE))


if __name__ == "__main__":
    main(sys.argv[1])
