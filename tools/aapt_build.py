#!/usr/bin/env python3
"""Android resource step of the Maven build (generate-sources), with Debian's aapt 1.

Unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}: its classes.jar
and libs/*.jar into target/classes (test AARs into target/test-classes), its res/ into target/aar.
Rewrites what aapt 1 rejects in those res/ folders, compiles them with src/main/res into
target/resources.ap_, writes one small R class per library package (the symbols of the AAR's
R.txt with the values of the compiled table) and the properties that tell Robolectric where the
manifest and the resources are. The app's own R.java is hand-written and is not generated.

usage: python3 tools/aapt_build.py /usr/share/android-framework-res/framework-res.apk
"""
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = 'http://schemas.android.com/apk/res/android'
AAPT = 'http://schemas.android.com/aapt'
TARGET = 'target'
WORK = os.path.join(TARGET, 'aar', 'x')


def unpack(aar, classes_dir):
    """Classes to classes_dir; res/, R.txt and the manifest to WORK/<name>. Returns that folder."""
    out = os.path.join(WORK, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and not entry.startswith('META-INF/MANIFEST'):
                            jar.extract(entry, classes_dir)
            elif name.startswith('res/') or name in ('R.txt', 'AndroidManifest.xml'):
                if not name.endswith('/'):
                    z.extract(name, out)
    return out


def too_new(folder):
    """Folders for API 30 and above use framework resources that API 29's aapt lacks."""
    return any(q.startswith('v') and q[1:].isdigit() and int(q[1:]) >= 30
               for q in folder.split('-')[1:])


def fix_values(text):
    text = re.sub(r'<macro name="[^"]*">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def styleable(m):
        block = m.group(0)
        # android:lStar (API 31) becomes an inert local attribute, which keeps the field name
        # <Styleable>_android_lStar that androidx.core reads.
        block = block.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
        block = re.sub(r'<attr [^>]*name="(android:\w+)"[^>]*/>', r'<attr name="\1"/>', block)
        return re.sub(r'<attr [^>]*name="(android:\w+)"[^>/]*>.*?</attr>', r'<attr name="\1"/>',
                      block, flags=re.S)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    return text


def extract_inline(path):
    """Moves each <aapt:attr> inline resource to a file of its own and references it."""
    ET.register_namespace('android', ANDROID)
    ET.register_namespace('aapt', AAPT)
    tree = ET.parse(path)
    folder = os.path.dirname(path)
    qualifiers = os.path.basename(folder).partition('-')[1:]
    base = os.path.basename(path)[:-4]
    count = 0
    for parent in list(tree.iter()):
        for inline in [c for c in parent if c.tag == '{%s}attr' % AAPT]:
            child = list(inline)[0]
            kind = {'objectAnimator': 'animator', 'animator': 'animator', 'set': 'animator',
                    'gradient': 'color', 'pathInterpolator': 'interpolator'}.get(child.tag, 'drawable')
            name = '%s__%d' % (base, count)
            count += 1
            target = os.path.join(os.path.dirname(folder), kind + ''.join(qualifiers))
            os.makedirs(target, exist_ok=True)
            ET.ElementTree(child).write(os.path.join(target, name + '.xml'))
            prefix, _, attr = inline.get('name').rpartition(':')
            key = '{%s}%s' % (ANDROID, attr) if prefix == 'android' else attr
            parent.set(key, '@%s/%s' % (kind, name))
            parent.remove(inline)
            extract_inline(os.path.join(target, name + '.xml'))
    tree.write(path)


def fix_res(res, macros):
    for folder in sorted(os.listdir(res)):
        path = os.path.join(res, folder)
        if too_new(folder):
            shutil.rmtree(path)
            continue
        for file in sorted(os.listdir(path)):
            if not file.endswith('.xml'):
                continue
            f = os.path.join(path, file)
            with open(f, encoding='utf-8') as h:
                text = h.read()
            old = text
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = fix_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            if text != old:
                with open(f, 'w', encoding='utf-8') as h:
                    h.write(text)
            if 'aapt:attr' in text:
                extract_inline(f)


def collect_macros(dirs):
    macros = {}
    for d in dirs:
        values = os.path.join(d, 'res', 'values')
        for file in os.listdir(values) if os.path.isdir(values) else []:
            with open(os.path.join(values, file), encoding='utf-8') as h:
                for name, value in re.findall(r'<macro name="([^"]*)">(.*?)</macro>', h.read(), re.S):
                    macros[name] = value.strip()
    # A macro may name another macro.
    for _ in range(5):
        for name, value in macros.items():
            macros[name] = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], value)
    return macros


def read_symbols(path):
    """R.txt lines: (class, name) -> value text, e.g. ('attr', 'color') -> '0x7f030001'."""
    symbols = {}
    if os.path.exists(path):
        with open(path) as h:
            for line in h:
                kind, cls, name, value = line.rstrip('\n').split(' ', 3)
                symbols[(cls, name)] = (kind, value)
    return symbols


def write_library_r(dirs, table):
    by_package = {}
    for d in dirs:
        manifest = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(manifest):
            continue
        with open(manifest, encoding='utf-8') as h:
            package = re.search(r'package="([^"]+)"', h.read()).group(1)
        by_package.setdefault(package, {}).update(read_symbols(os.path.join(d, 'R.txt')))
    for package, symbols in by_package.items():
        if not symbols or package == 'com.weltalix.uploader':
            continue
        classes = {}
        for (cls, name), (kind, _) in sorted(symbols.items()):
            # Symbols that the compiled table lacks (colours of -v31 only) are 0.
            value = table.get((cls, name), (kind, '{ }' if kind == 'int[]' else '0'))[1]
            value = value.replace('{', '{ ').replace('}', ' }') if kind == 'int[]' else value
            classes.setdefault(cls, []).append('        public static %s %s = %s;' % (kind, name, value))
        folder = os.path.join(TARGET, 'generated-sources', 'r', *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w') as h:
            h.write('package %s;\n\npublic final class R {\n' % package)
            for cls, lines in classes.items():
                h.write('    public static final class %s {\n%s\n    }\n' % (cls, '\n'.join(lines)))
            h.write('}\n')


def main():
    framework = sys.argv[1]
    for d in (WORK, os.path.join(TARGET, 'generated-sources', 'r'), os.path.join(TARGET, 'aapt')):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    dirs = []
    for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
        folder = os.path.join(TARGET, 'aar', scope)
        for aar in sorted(os.listdir(folder)):
            dirs.append(unpack(os.path.join(folder, aar), os.path.join(TARGET, classes)))

    macros = collect_macros(dirs)
    fix = os.path.join(WORK, '_lStar', 'res', 'values')
    os.makedirs(fix)
    with open(os.path.join(fix, 'attrs.xml'), 'w') as h:
        h.write('<resources><attr name="android_lStar" format="float"/></resources>\n')
    res_dirs = [os.path.join(WORK, '_lStar', 'res')]
    for d in dirs:
        if os.path.isdir(os.path.join(d, 'res')):
            fix_res(os.path.join(d, 'res'), macros)
            res_dirs.append(os.path.join(d, 'res'))

    apk = os.path.join(TARGET, 'resources.ap_')
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-I', framework, '-S', 'src/main/res', '-F', apk,
               # A package that nothing compiles, so that the hand-written R.java stays the app's R.
               '--custom-package', 'aapt.unused', '-J', os.path.join(TARGET, 'aapt'),
               '--output-text-symbols', os.path.join(TARGET, 'aapt')]
    for d in res_dirs:
        command += ['-S', d]
    subprocess.run(command, check=True)

    write_library_r(dirs, read_symbols(os.path.join(TARGET, 'aapt', 'R.txt')))

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as h:
        h.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        h.write('android_resource_apk=%s\n' % os.path.abspath(apk))
        h.write('android_custom_package=com.weltalix.uploader\n')


if __name__ == '__main__':
    main()
