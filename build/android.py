#!/usr/bin/env python3
"""The Android part of the Maven build, run at generate-sources (see pom.xml).

1. Copies src/main/java to target/src-main, less the files in pom.xml's build.exclusions.
2. Unzips each AAR's classes (classes.jar, libs/*.jar) into target/classes (test-only AARs into
   target/test-classes), so that they are on every compile and test class path.
3. Copies the libraries' res folders, patched for Debian's aapt (v1), and has aapt build the
   resource apk (target/resources.apk) from the app's manifest, res and assets and theirs, with the
   R classes of the libraries' packages. A package that has a committed R.java keeps it.
4. Writes com/android/tools/test_config.properties, from which Robolectric reads the apk.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
target = os.path.abspath(sys.argv[1])
exclusions = sys.argv[2].split() if len(sys.argv) > 2 else []
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
java = os.path.join(base, 'src', 'main', 'java')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')


def copy_sources():
    missing = [e for e in exclusions if not os.path.exists(os.path.join(java, e))]
    if missing:
        sys.exit('build.exclusions names files that do not exist: %s' % missing)
    out = os.path.join(target, 'src-main')
    shutil.rmtree(out, ignore_errors=True)
    left_out = {os.path.normpath(e) for e in exclusions}
    for root, _, files in os.walk(java):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), java)
            if rel in left_out or any(rel.startswith(e + os.sep) for e in left_out):
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(root, name), os.path.join(out, rel))


def unzip_jar(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.startswith('META-INF/') and not entry.startswith('META-INF/services/'):
                continue
            if not entry.endswith('/'):
                jar.extract(entry, out)


def patch_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def patch_res(res):
    for folder in glob.glob(os.path.join(res, '*')):
        level = re.search(r'-v(\d+)', os.path.basename(folder))
        if level and int(level.group(1)) >= 30:
            shutil.rmtree(folder)
    paths = glob.glob(os.path.join(res, '*', '*.xml'))
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for path in paths:
        with open(path, encoding='utf-8') as f:
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], f.read())
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith('values'):
            text = patch_values(text)
        if folder.startswith('layout'):
            text = text.replace('"@id/', '"@+id/')
        text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
        with open(path, 'w', encoding='utf-8') as f:
            f.write(text)


def unpack_aars():
    """Returns (res folders, {package: R.txt text}) of the main AARs."""
    main = {os.path.basename(p) for p in glob.glob(os.path.join(target, 'aars', 'main', '*.aar'))}
    res_dirs, packages = [], {}
    for aar in sorted(glob.glob(os.path.join(target, 'aars', 'all', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        is_main = name + '.aar' in main
        out = os.path.join(target, 'classes' if is_main else 'test-classes')
        stamp = os.path.join(target, 'aars', 'unpacked', name)
        libres = os.path.join(target, 'libres', name)
        with zipfile.ZipFile(aar) as z:
            entries = z.namelist()
            if not os.path.exists(stamp):
                for entry in entries:
                    if entry == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', entry):
                        unzip_jar(z.read(entry), out)
                if is_main and any(e.startswith('res/') for e in entries):
                    shutil.rmtree(libres, ignore_errors=True)
                    for entry in entries:
                        if entry.startswith('res/') and not entry.endswith('/'):
                            z.extract(entry, libres)
                    patch_res(os.path.join(libres, 'res'))
                os.makedirs(os.path.dirname(stamp), exist_ok=True)
                open(stamp, 'w').close()
            if not is_main:
                continue
            if os.path.isdir(os.path.join(libres, 'res')):
                res_dirs.append(os.path.join(libres, 'res'))
            rtxt = z.read('R.txt').decode() if 'R.txt' in entries else ''
            if rtxt.strip():
                package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
                packages[package] = packages.get(package, '') + rtxt
    return res_dirs, packages


def add_missing_fields(path, rtxt):
    """Adds the R.txt entries that aapt v1 did not build as 0-valued fields."""
    with open(path, encoding='utf-8') as f:
        source = f.read()
    wanted = {}
    for line in rtxt.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            wanted.setdefault(parts[1], {})[parts[2]] = parts[0]
    for kind, fields in wanted.items():
        opening = re.search(r'public static final class %s \{\n' % kind, source)
        if not opening:
            source = source.rstrip()[:-1] + '    public static final class %s {\n    }\n}\n' % kind
            opening = re.search(r'public static final class %s \{\n' % kind, source)
        have = set(re.findall(r'public static (?:final )?int(?:\[\])? (\w+)', source))
        lines = ''.join('        public static %s %s = %s;\n' % (t, n, '{}' if t == 'int[]' else '0')
                        for n, t in sorted(fields.items()) if n not in have)
        source = source[:opening.end()] + lines + source[opening.end():]
    with open(path, 'w', encoding='utf-8') as f:
        f.write(source)


def build_resources(res_dirs, packages):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    app_package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', manifest, '-I', FRAMEWORK, '-J', gen, '-F', os.path.join(target, 'resources.apk'),
               '-S', os.path.join(base, 'src', 'main', 'res')]
    for res in res_dirs:
        command += ['-S', res]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    extra = sorted(p for p in packages if p != app_package)
    if extra:
        command += ['--extra-packages', ':'.join(extra)]
    subprocess.run(command, check=True)
    for package in [app_package] + extra:
        r_java = os.path.join(gen, *package.split('.'), 'R.java')
        if os.path.exists(os.path.join(java, *package.split('.'), 'R.java')):
            os.remove(r_java)
        elif package in packages:
            add_missing_fields(r_java, packages[package])
    config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (os.path.join(target, 'resources.apk'), manifest, app_package))


copy_sources()
build_resources(*unpack_aars())
