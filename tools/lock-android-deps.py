#!/usr/bin/env python3
"""Resolve Android dependencies roughly the way Gradle does for an Android app's runtime
class path, and write the result as flat Maven <dependency> lines (right <type>, no
transitives) into pom.xml between the BEGIN/END generated markers.

Why: plain Maven cannot resolve AndroidX / Kotlin Multiplatform POMs: they carry hard
version ranges ([1.7.6]) that conflict, refer to AAR-only artifacts without <type>aar</type>
(Maven then looks for a .jar that does not exist), and KMP roots (koin-core, ...) hold only
metadata; the real variant (-android / -jvm) is named only in Gradle's .module file.

Rules: the Gradle module metadata (.module) is used where published (variant for Android:
androidJvm, else jvm, else plain; 'available-at' redirects; platform/BOM constraints and
sibling dependencyConstraints count as requests), else the POM (compile+runtime scopes).
The highest requested version of each module wins.

usage: python3 tools/lock-android-deps.py tools/android-deps.in pom.xml   (rewrites the block)
       python3 tools/lock-android-deps.py tools/android-deps.in           (prints it)
Files are fetched into ~/.m2 with mvn (dependency:get / dependency:resolve) only.
"""
import json, os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

REPO = os.environ.get('M2_REPO', os.path.expanduser('~/.m2/repository'))
MVN = ['mvn', '-q', '-B', f'-Dmaven.repo.local={REPO}']
NS = ''   # the POM namespace, taken from each POM's root element
PINS = {}   # kotlin-stdlib is pinned to the compiler's version (<kotlin.version> of pom.xml)
DROP = {'org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-stdlib-jdk7',
        'org.jetbrains.kotlin:kotlin-stdlib-jdk8',      # empty since Kotlin 1.8
        'stax:stax', 'stax:stax-api', 'xpp3:xpp3'}     # simple-xml's; the JDK and Android have them


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


_tried = set()


def fetch(items):
    """items: (g, a, v, ext); one batch mvn run for POMs, single runs for the rest"""
    items = [i for i in items if i not in _tried and not os.path.exists(path(*i))]
    _tried.update(items)
    batch = items
    if len(batch) > 1:
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>'
                       f'<version>{v}</version><type>{ext}</type><exclusions><exclusion><groupId>*'
                       '</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                       for g, a, v, ext in batch)
        with tempfile.TemporaryDirectory() as d:
            open(os.path.join(d, 'pom.xml'), 'w').write(
                '<project><modelVersion>4.0.0'
                '</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
                f'<dependencies>{deps}</dependencies></project>')
            subprocess.run(MVN + ['dependency:resolve'], cwd=d, capture_output=True)
    for g, a, v, ext in items:
        if not os.path.exists(path(g, a, v, ext)):
            subprocess.run(MVN + ['dependency:get', f'-Dartifact={g}:{a}:{v}:{ext}',
                            '-Dtransitive=false'], capture_output=True, cwd=tempfile.gettempdir())


def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit():
            out.append((3, int(p)))
        else:
            m = re.match(r'(alpha|beta|rc|m|dev|eap)(\d*)', p.lower())
            out.append((1, {'dev': 0, 'eap': 0, 'm': 0, 'alpha': 1, 'beta': 2, 'rc': 3}[m.group(1)],
                        int(m.group(2) or 0)) if m else (2, p))
    return out + [(2.5, 0)]  # 1.0 > 1.0-rc01


def clean(v):
    v = (v or '').strip()
    m = re.fullmatch(r'\[([^,\]]+)(?:,\s*\1)?\]', v) or re.fullmatch(r'[\[(]([^,]+),.*', v)
    return m.group(1) if m else v


def read_pom(g, a, v):
    p = path(g, a, v, 'pom')
    if not os.path.exists(p):
        return None
    root = ET.parse(p).getroot()
    global NS
    NS = root.tag[:root.tag.index('}') + 1] if root.tag.startswith('{') else ''
    props = {'project.version': v, 'project.groupId': g, 'pom.version': v}
    for c in (root.find(NS + 'properties') or []):
        props[c.tag.replace(NS, '')] = (c.text or '').strip()
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
    managed = {}
    for d in root.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        managed[(sub(d.findtext(NS + 'groupId')), sub(d.findtext(NS + 'artifactId')))] = \
            sub(d.findtext(NS + 'version'))
    deps = []
    for d in root.findall(f'{NS}dependencies/{NS}dependency'):
        t = lambda k: sub(d.findtext(NS + k))
        if (t('scope') or 'compile') in ('compile', 'runtime') and t('optional') != 'true':
            dv = t('version') or managed.get((t('groupId'), t('artifactId')))
            if dv:
                deps.append((t('groupId'), t('artifactId'), clean(dv)))
    typ = {'aar': 'aar', 'pom': None}.get(root.findtext(NS + 'packaging') or 'jar', 'jar')
    cons = [(mg, ma, clean(mv)) for (mg, ma), mv in managed.items() if mv]
    return {'type': typ, 'deps': deps, 'platforms': [], 'constraints': cons, 'redirect': None}


def pick_variant(variants):
    def score(var):
        at = var.get('attributes', {})
        if at.get('org.gradle.category', 'library') not in ('library', 'platform'):
            return None
        if at.get('org.gradle.usage') not in ('java-runtime', 'kotlin-runtime', None):
            return None
        if at.get('org.gradle.docstype'):
            return None
        plat = {'androidJvm': 3, 'jvm': 2, None: 1}.get(at.get('org.jetbrains.kotlin.platform.type'))
        if plat is None:
            return None
        env = {'android': 2, None: 1, 'standard-jvm': 0}.get(at.get('org.gradle.jvm.environment'), 0)
        bt = at.get('com.android.build.api.attributes.BuildTypeAttr')
        return (plat, env, bt in (None, 'release'), at.get('org.gradle.usage') == 'java-runtime')
    scored = [(score(v), i, v) for i, v in enumerate(variants)]
    scored = [s for s in scored if s[0] is not None]
    return max(scored, key=lambda s: (s[0], -s[1]))[2] if scored else None


def read_module(g, a, v):
    p = path(g, a, v, 'module')
    if not os.path.exists(p):
        return None
    var = pick_variant(json.load(open(p)).get('variants', []))
    if var is None:
        return None
    if 'available-at' in var:
        r = var['available-at']
        return {'redirect': (r['group'], r['module'], r['version']), 'type': None, 'deps': [],
                'platforms': [], 'constraints': []}
    ver = lambda d: clean(d.get('version', {}).get('strictly') or d.get('version', {}).get('requires')
                          or d.get('version', {}).get('prefers') or '')
    deps, plats = [], []
    for d in var.get('dependencies', []):
        if not ver(d):
            continue
        cat = d.get('attributes', {}).get('org.gradle.category')
        (plats if cat in ('platform', 'enforced-platform') else deps).append((d['group'], d['module'], ver(d)))
    cons = [(c['group'], c['module'], ver(c)) for c in var.get('dependencyConstraints', []) if ver(c)]
    files = [f['name'] for f in var.get('files', [])]
    typ = 'aar' if any(f.endswith('.aar') for f in files) else 'jar' if files else None
    return {'redirect': None, 'type': typ, 'deps': deps, 'platforms': plats, 'constraints': cons}


_cache = {}


def prefetch(coords):
    """batch-download the POMs, then the .module files that those POMs announce"""
    fetch([(g, a, v, 'pom') for g, a, v in coords])
    mods = [(g, a, v, 'module') for g, a, v in coords if os.path.exists(path(g, a, v, 'pom'))
            and 'published-with-gradle-metadata' in open(path(g, a, v, 'pom')).read()]
    fetch(mods)


def node(g, a, v):
    key = (g, a, v)
    if key not in _cache:
        fetch([(g, a, v, 'pom')])
        pom_text = open(path(g, a, v, 'pom')).read() if os.path.exists(path(g, a, v, 'pom')) else ''
        n = None
        if 'published-with-gradle-metadata' in pom_text:
            fetch([(g, a, v, 'module')])
            n = read_module(g, a, v)
        _cache[key] = n or read_pom(g, a, v)
        if _cache[key] is None:
            sys.stderr.write(f'WARNING: nothing found for {g}:{a}:{v}\n')
    return _cache[key]


def main():
    kotlin = os.environ.get('KOTLIN_VERSION')
    if not kotlin and len(sys.argv) > 2:
        kotlin = re.search(r'<kotlin.version>([^<]+)<', open(sys.argv[2]).read()).group(1)
    if kotlin:
        PINS['org.jetbrains.kotlin:kotlin-stdlib'] = kotlin
    roots, platforms = [], []
    for line in open(sys.argv[1]):
        f = line.split('#')[0].split()
        if f:
            g, a, v = f[0].split(':')
            if 'platform' in f[1:]:
                platforms.append((g, a, v))
            else:
                roots.append((f'{g}:{a}', v, 'test' if 'test' in f[1:] else 'main'))
    chosen = dict(PINS)
    for ga, v, _ in roots:
        chosen.setdefault(ga, v)
    for _round in range(50):
        requested, scope, seen = {}, {}, set()
        level = [(ga, s) for ga, _, s in roots]
        want = lambda ga, v: requested.setdefault(ga, set()).add(v)
        for ga, v, s in roots:
            want(ga, v)
        for pg, pa, pv in platforms:   # e.g. the Compose BOM: its entries act as constraints
            for cg, ca, cv in node(pg, pa, pv)['constraints']:
                want(f'{cg}:{ca}', cv)
        while level:
            prefetch([tuple(ga.split(':')) + (chosen[ga],) for ga, s in level if ga not in DROP])
            nxt = []
            for ga, s in level:
                if ga in DROP or (ga, s) in seen:
                    continue
                seen.add((ga, s))
                if scope.get(ga) != 'main':
                    scope[ga] = s
                g, a = ga.split(':')
                n = node(g, a, chosen[ga])
                if n is None:
                    continue
                edges = list(n['deps'])
                if n['redirect']:
                    edges.append(n['redirect'])
                for pg, pa, pv in n['platforms']:   # a BOM: its constraints align versions
                    bom = node(pg, pa, pv)
                    for cg, ca, cv in (bom['constraints'] if bom else []):
                        want(f'{cg}:{ca}', cv)
                for cg, ca, cv in n['constraints']:
                    want(f'{cg}:{ca}', cv)
                for dg, da, dv in edges:
                    want(f'{dg}:{da}', dv)
                    chosen.setdefault(f'{dg}:{da}', dv)
                    nxt.append((f'{dg}:{da}', s))
            level = nxt
        changed = False
        for ga in scope:
            if ga in PINS:
                continue
            best = max(requested.get(ga, set()) | {chosen[ga]}, key=vkey)
            if best != chosen[ga]:
                chosen[ga], changed = best, True
        if not changed:
            break
    rows = []
    for ga in sorted(scope):
        g, a = ga.split(':')
        n = node(g, a, chosen[ga])
        if n and n['type'] and not n['redirect']:
            rows.append((g, a, chosen[ga], n['type'], scope[ga]))
    out = ['    <!-- BEGIN generated by tools/lock-android-deps.py from tools/android-deps.in -->']
    for g, a, v, typ, s in rows:
        extra = ('<type>aar</type>' if typ == 'aar' else '') + ('<scope>test</scope>' if s == 'test' else '')
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'{extra}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   '</exclusion></exclusions></dependency>')
    out.append('    <!-- END generated -->')
    if len(sys.argv) > 2:   # rewrite the block in pom.xml
        pom = open(sys.argv[2]).read()
        pom, n = re.subn(r' *<!-- BEGIN generated.*?<!-- END generated -->', lambda m: '\n'.join(out),
                         pom, flags=re.S)
        if n != 1:
            sys.exit(f'{sys.argv[2]}: no BEGIN/END generated block')
        open(sys.argv[2], 'w').write(pom)
    else:
        print('\n'.join(out))
    sys.stderr.write(f'{len(rows)} artifacts, {sum(r[3] == "aar" for r in rows)} of them AARs\n')


if __name__ == '__main__':
    main()
