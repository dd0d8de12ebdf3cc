#!/usr/bin/env python3
"""Renumber the resource types in aapt's output to the ids the committed R.java files fix.

Usage: resids.py APK R.java...
aapt1 numbers types in its own order (attr=1, drawable=2, ...); R.java says e.g. color=0x7f01.
This reorders the package's type string pool, renumbers the typeSpec/type chunks and remaps every
0x7fTT.... reference in resources.arsc and in the compiled XML files. Types that R.java doesn't
name (the empty attr) go to the end.
"""
import re, struct, sys, zipfile

REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # Res_value: REFERENCE, ATTRIBUTE, DYNAMIC_REFERENCE, DYNAMIC_ATTRIBUTE


def wanted(paths):
    """type name -> type id, from `class NAME` and its 0x7fTT.... ids in R.java."""
    ids, cls = {}, None
    for p in paths:
        for line in open(p, encoding='utf-8'):
            m = re.search(r'\bclass (\w+)', line)
            cls = m.group(1) if m else cls
            m = re.search(r'0x7f([0-9a-fA-F]{2})[0-9a-fA-F]{4}', line)
            if m:
                ids[cls] = int(m.group(1), 16)
    return ids


def pool_strings(d, o):
    """Strings of the string pool chunk at o."""
    _, hs, _, n, _, flags, start = struct.unpack_from('<HHIIIII', d, o)
    out = []
    for i in range(n):
        p = o + start + struct.unpack_from('<I', d, o + hs + 4 * i)[0]
        if flags & 0x100:  # UTF-8: char count, byte count (1 or 2 bytes each), bytes
            p += 2 if d[p] & 0x80 else 1
            k = d[p]
            if k & 0x80:
                k, p = ((k & 0x7f) << 8) | d[p + 1], p + 1
            out.append(d[p + 1:p + 1 + k].decode('utf-8'))
        else:  # UTF-16 (no type name is 32768 chars long)
            k = struct.unpack_from('<H', d, p)[0]
            out.append(d[p + 2:p + 2 + 2 * k].decode('utf-16-le'))
    return out


def fix(d, new, o, v):
    """Remap the resource id at d[o:o+4]; v=True: it is a Res_value's data (type byte before it)."""
    if v and d[o - 1] not in REF_TYPES:
        return
    x = struct.unpack_from('<I', d, o)[0]
    if x >> 24 == 0x7f and (x >> 16) & 0xff in new:
        struct.pack_into('<I', d, o, (x & 0xff00ffff) | new[(x >> 16) & 0xff] << 16)


def arsc(d, ids):
    d = bytearray(d)
    pkg = 12 + struct.unpack_from('<I', d, 12 + 4)[0]  # after the table header and the global string pool
    assert struct.unpack_from('<H', d, pkg)[0] == 0x200, 'one package expected'
    hs, size = struct.unpack_from('<HI', d, pkg + 2)
    types_at = pkg + struct.unpack_from('<I', d, pkg + 268)[0]
    names = pool_strings(d, types_at)
    order = sorted(names, key=lambda s: (ids.get(s, 1000), names.index(s)))
    assert [ids[s] for s in order if s in ids] == list(range(1, len(ids) + 1)), (names, ids)
    new = {names.index(s) + 1: order.index(s) + 1 for s in names}
    # type string pool: permute the offsets, the string data stays
    ths = struct.unpack_from('<H', d, types_at + 2)[0]
    offs = struct.unpack_from('<%dI' % len(names), d, types_at + ths)
    struct.pack_into('<%dI' % len(names), d, types_at + ths, *(offs[names.index(s)] for s in order))
    # the typeSpec/type chunks after the two pools, renumbered and put in the new order
    p = pkg + hs
    for _ in range(2):
        p += struct.unpack_from('<I', d, p + 4)[0]
    chunks, q = [], p
    while q < pkg + size:
        t, h, s = struct.unpack_from('<HHI', d, q)
        c = bytearray(d[q:q + s])
        if t in (0x201, 0x202):
            c[8] = new[c[8]]
        if t == 0x201:
            n, start = struct.unpack_from('<II', c, 12)
            for i in range(n):
                e = struct.unpack_from('<I', c, h + 4 * i)[0]
                if e == 0xffffffff:
                    continue
                e += start
                es, flags = struct.unpack_from('<HH', c, e)
                if flags & 1:  # bag: parent, count, then (name, Res_value) pairs
                    fix(c, new, e + 8, False)
                    for k in range(struct.unpack_from('<I', c, e + 12)[0]):
                        m = e + es + 12 * k
                        fix(c, new, m, False)
                        fix(c, new, m + 8, True)
                else:
                    fix(c, new, e + es + 4, True)
        chunks.append((c[8] if t in (0x201, 0x202) else 0, len(chunks), c))
        q += s
    d[p:pkg + size] = b''.join(c for _, _, c in sorted(chunks))
    return bytes(d), new


def xml(d, new):
    """Compiled XML: resource map entries, attribute and CDATA typed values."""
    d = bytearray(d)
    o = struct.unpack_from('<H', d, 2)[0]
    while o < len(d):
        t, h, s = struct.unpack_from('<HHI', d, o)
        if t == 0x180:
            for q in range(o + h, o + s, 4):
                fix(d, new, q, False)
        elif t == 0x102:
            start, asize, n = struct.unpack_from('<HHH', d, o + h + 8)
            for k in range(n):
                fix(d, new, o + h + start + k * asize + 16, True)
        elif t == 0x104:
            fix(d, new, o + h + 8, True)
        o += s
    return bytes(d)


def main(apk, *rjava):
    z = zipfile.ZipFile(apk)
    files = [(i, z.read(i)) for i in z.infolist()]
    table, new = arsc(z.read('resources.arsc'), wanted(rjava))
    z.close()
    with zipfile.ZipFile(apk, 'w') as out:
        for i, b in files:
            if i.filename == 'resources.arsc':
                b = table
            elif i.filename.endswith('.xml') and b[:2] == b'\x03\x00':
                b = xml(b, new)
            out.writestr(i, b)


if __name__ == '__main__':
    main(*sys.argv[1:])
