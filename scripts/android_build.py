#!/usr/bin/env python3
"""generate-sources step of the Maven build (see pom.xml).

- copies src/main/java and the ads SDK stand-in (stubs/ads-sdk) to target/generated-sources/app;
- puts the classes of every AAR on the class path (target/classes, or target/test-classes for test-only AARs);
- compiles src/main/res with the AARs' resources through Debian's aapt into target/resources.ap_;
- writes each library package's R class with the merged ids (the AARs ship only R.txt);
- writes the file that Robolectric reads to find the manifest and the resources;
- makes the TLS certificate of the local stand-in server for the hosts in stubs/hosts, and a trust store with it.
Usage: android_build.py PROJECT_DIR
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
src = os.path.join(base, 'src/main/java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Framework attrs newer than the API-29 framework-res keep their real ids.
NEW_FRAMEWORK_ATTRS = {'lStar': 0x01010647}

# 1. Sources
app_src = os.path.join(target, 'generated-sources/app')
shutil.rmtree(app_src, ignore_errors=True)
for root in (src, os.path.join(base, 'stubs/ads-sdk')):  # the ads SDK stand-in is compiled with the app
    for d, _, files in os.walk(root):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), root)
            os.makedirs(os.path.join(app_src, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(d, f), os.path.join(app_src, rel))

# 2. AARs
unpacked = os.path.join(target, 'aar-unpacked')
main_aars = sorted(os.listdir(os.path.join(target, 'aars/main')))
all_aars = sorted(os.listdir(os.path.join(target, 'aars/all')))
libs = []  # (package, res dir, R.txt)
for name in all_aars:
    test_only = name not in main_aars
    out = os.path.join(unpacked, name[:-4])
    classes_out = os.path.join(target, 'test-classes' if test_only else 'classes')
    if not os.path.isdir(out):
        with zipfile.ZipFile(os.path.join(target, 'aars/all', name)) as z:
            z.extractall(out)
        for jar in ['classes.jar'] + ['libs/' + j for j in (os.listdir(os.path.join(out, 'libs')) if os.path.isdir(os.path.join(out, 'libs')) else [])]:
            if os.path.isfile(os.path.join(out, jar)):
                with zipfile.ZipFile(os.path.join(out, jar)) as z:
                    z.extractall(classes_out)
        mi = os.path.join(classes_out, 'module-info.class')
        if os.path.exists(mi):
            os.remove(mi)
        # aapt1 reads neither <id name="x"/> nor the API-31 attr android:lStar.
        for d, _, files in os.walk(os.path.join(out, 'res')):
            if os.path.basename(d).startswith('values'):
                for f in files:
                    p = os.path.join(d, f)
                    t = open(p, encoding='utf-8').read()
                    t2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', t)
                    t2 = re.sub(r'<attr name="android:lStar"\s*/>', '', t2)
                    if t2 != t:
                        open(p, 'w', encoding='utf-8').write(t2)
    if test_only:
        continue
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(out, 'res')
    rtxt = os.path.join(out, 'R.txt')
    if os.path.isdir(res) or (os.path.isfile(rtxt) and os.path.getsize(rtxt)):
        libs.append((package, res, rtxt))

# 3. aapt
gen_r = os.path.join(target, 'generated-sources/r')
shutil.rmtree(gen_r, ignore_errors=True)
os.makedirs(gen_r)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
       '-S', os.path.join(base, 'src/main/res')]
for _, res, _ in libs:
    if os.path.isdir(res):
        cmd += ['-S', res]
cmd += ['--custom-package', 'com.example', '-J', gen_r, '--output-text-symbols', target,
        '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(cmd, check=True)
os.remove(os.path.join(gen_r, 'com/example/R.java'))  # the app keeps its own R.java

# 4. Library R classes
def read_rtxt(path):
    rows = []
    for line in open(path, encoding='utf-8'):
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)', line.strip())
        if m:
            rows.append(m.groups())
    return rows

merged = read_rtxt(os.path.join(target, 'R.txt'))
ids = {(t, n): v for k, t, n, v in merged if k == 'int'}
attr_ids = {n: int(v, 16) for (t, n), v in ids.items() if t == 'attr'}
for key, v in NEW_FRAMEWORK_ATTRS.items():
    attr_ids['android_' + key] = v
arrays = {n: v for k, t, n, v in merged if k == 'int[]'}
# Framework attr ids, read from the merged styleables.
for n, v in arrays.items():
    values = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', v)]
    for k, t, child, idx in merged:
        if k == 'int' and t == 'styleable' and child.startswith(n + '_android_'):
            i = int(idx)
            if i < len(values):
                attr_ids.setdefault(child[len(n) + 1:], values[i])

by_package = {}
for package, _, rtxt in libs:
    if os.path.isfile(rtxt):
        by_package.setdefault(package, []).extend(read_rtxt(rtxt))
for package, rows in by_package.items():
    types = {}
    array_names = sorted({n for k, t, n, v in rows if k == 'int[]'}, key=len, reverse=True)
    children = {n: [] for n in array_names}
    for k, t, n, v in rows:
        if t == 'styleable':
            if k == 'int':
                owner = next(a for a in array_names if n.startswith(a + '_'))
                children[owner].append(n[len(owner) + 1:])
        elif (t, n) in ids:
            types.setdefault(t, {})[n] = ids[(t, n)]
    lines = ['package %s;' % package, '', 'public final class R {']
    for t in sorted(set(types) | ({'styleable'} if array_names else set())):
        lines.append('  public static final class %s {' % t)
        if t == 'styleable':
            for a in sorted(array_names):
                attrs = sorted({c for c in set(children[a]) if c in attr_ids}, key=lambda c: attr_ids[c])
                lines.append('    public static final int[] %s = { %s };' % (a, ', '.join('0x%08x' % attr_ids[c] for c in attrs)))
                for i, c in enumerate(attrs):
                    lines.append('    public static final int %s_%s = %d;' % (a, c, i))
        else:
            for n, v in sorted(types[t].items()):
                lines.append('    public static final int %s = %s;' % (n, v))
        lines.append('  }')
    lines.append('}')
    d = os.path.join(gen_r, package.replace('.', '/'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('\n'.join(lines) + '\n')

# 5. Robolectric's view of the app
cfg = os.path.join(target, 'test-classes/com/android/tools')
os.makedirs(cfg, exist_ok=True)
open(os.path.join(cfg, 'test_config.properties'), 'w').write(
    'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' % (
        os.path.join(base, 'src/main/AndroidManifest.xml'), os.path.join(target, 'resources.ap_')))

# 6. TLS certificate of the stand-in server (stubs/host) for the hosts that stubs/hosts maps to this machine
tls, trust, crt = (os.path.join(target, n) for n in ('stubs-tls.p12', 'stubs-trust.p12', 'stubs.crt'))
if not os.path.exists(trust):
    names = [n for line in open(os.path.join(base, 'stubs/hosts')) if not line.startswith('#') for n in line.split()[1:]]
    store = ['-storetype', 'PKCS12', '-storepass', 'changeit']
    subprocess.run(['keytool', '-genkeypair', '-alias', 'stubs', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
                    '-dname', 'CN=OpenCodex stand-ins', '-ext', 'SAN=' + ','.join(['dns:' + n for n in names] + ['ip:127.0.0.1']),
                    '-keystore', tls] + store, check=True)
    subprocess.run(['keytool', '-exportcert', '-alias', 'stubs', '-keystore', tls, '-file', crt] + store, check=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stubs', '-file', crt, '-keystore', trust] + store, check=True)
