#!/usr/bin/env python3
# Writes src/main/res/values/public.xml: pins each resource that res/ defines to its id in R.java, so that aapt
# packs the resources under the numbers the compiled R.java holds.
import os, re, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
ids = {}
for m in re.finditer(r'static final class (\w+) \{(.*?)\n    \}', open(os.path.join(root, 'src/main/java/com/valravik/R.java')).read(), re.S):
    for n, v in re.findall(r'int (\w+) = (\d+);', m.group(2)):
        ids[(m.group(1), n)] = int(v)
found = set()
for d in sorted(os.listdir(res)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        if kind != 'values':
            found.add((kind, f.split('.')[0]))
        elif f != 'public.xml':
            text = open(os.path.join(res, d, f), encoding='utf-8').read()
            for tag, attrs in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|attr|item|bool|integer)\b([^>]*)>', text):
                name = re.search(r'name="([^"]+)"', attrs)
                if not name or (tag == 'item' and 'type=' not in attrs):
                    continue
                t = re.search(r'type="(\w+)"', attrs).group(1) if tag == 'item' else \
                    {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                found.add((t, name.group(1)))
lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- written by tools/gen_public.py from R.java and res/ -->', '<resources>']
for t, n in sorted(found):
    if (t, n.replace('.', '_')) in ids:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, n, ids[(t, n.replace('.', '_'))]))
lines.append('</resources>')
out = os.path.join(res, 'values/public.xml')
text = '\n'.join(lines) + '\n'
if not os.path.exists(out) or open(out, encoding='utf-8').read() != text:
    open(out, 'w', encoding='utf-8').write(text)
