#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
puts their classes on the class paths, merges their manifests into target/AndroidManifest.xml and
runs Debian's aapt for R and the resource APK that Robolectric reads."""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET

import zipfile

base = sys.argv[1]
target = os.path.join(base, 'target')
APP = 'com.omnitechnative'
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')


def unpack(kind, classes):
    libs = []
    for aar in sorted(glob.glob(f'{target}/aar/{kind}/*.aar')):
        out = f'{target}/aar/x/{os.path.basename(aar)[:-4]}'
        if not os.path.isdir(out):
            zipfile.ZipFile(aar).extractall(out)
            for values in glob.glob(f'{out}/res/values*/*.xml'):
                # aapt v1 rejects the <id/> shorthand and knows no android:lStar (framework-res is API 29)
                with open(values, encoding='utf-8') as f:
                    text = f.read()
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                with open(values, 'w', encoding='utf-8') as f:
                    f.write(text)
        for jar in [f'{out}/classes.jar'] + glob.glob(f'{out}/libs/*.jar'):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(classes)
        libs.append(out)
    return libs


libs = unpack('main', f'{target}/classes')
unpack('test', f'{target}/test-classes')

# The manifest Robolectric reads holds the libraries' components, as Android's manifest merger does.
manifest = ET.parse(f'{base}/src/main/AndroidManifest.xml')
root = manifest.getroot()
application = root.find('application')
packages = []
for lib in libs:
    if not os.path.exists(f'{lib}/AndroidManifest.xml'):
        continue
    with open(f'{lib}/AndroidManifest.xml', encoding='utf-8') as f:
        lib_root = ET.fromstring(f.read().replace('${applicationId}', APP))
    package = lib_root.get('package')
    for permission in lib_root.findall('uses-permission'):
        if not any(p.get(A + 'name') == permission.get(A + 'name') for p in root.findall('uses-permission')):
            root.insert(0, permission)
    lib_application = lib_root.find('application')
    for component in list(lib_application) if lib_application is not None else []:
        name = component.get(A + 'name', '')
        if name.startswith('.') or '.' not in name:
            component.set(A + 'name', package + ('' if name.startswith('.') else '.') + name)
        same = [c for c in application if c.get(A + 'name') == component.get(A + 'name')]
        if same:
            same[0].extend(list(component))
        else:
            application.append(component)
    res = f'{lib}/res'
    # react-android's own resources need appcompat themes that nothing here uses
    if os.path.isdir(res) and os.listdir(res) and 'react-android' not in lib:
        packages.append((package, res))
manifest.write(f'{target}/AndroidManifest.xml', encoding='utf-8', xml_declaration=True)

assets = f'{target}/assets'
shutil.rmtree(assets, ignore_errors=True)
os.makedirs(assets)
for lib_assets in glob.glob(f'{target}/aar/x/*/assets'):
    shutil.copytree(lib_assets, assets, dirs_exist_ok=True)

generated = f'{target}/generated-sources/r'
os.makedirs(generated, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', f'{target}/AndroidManifest.xml',
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', f'{base}/src/main/res']
for package, res in packages:
    command += ['-S', res]
command += ['-A', assets, '-J', generated, '-F', f'{target}/resources.ap_',
            '--extra-packages', ':'.join(sorted({p for p, _ in packages}))]
subprocess.run(command, check=True)
