#!/usr/bin/env python3
"""Moves every resource type of aapt's apk down by one, so the ids are R.java's.

Debian's aapt (version 1) keeps type 0x01 for attr, while R.java has color at 0x7f01; so
res/values/public.xml pins each resource one type up, and this rewrites the apk: the type ids of
resources.arsc, its type name pool (attr moved last), and every reference to an app resource in
resources.arsc and in the compiled XML files. Usage: pin-ids.py APK
"""
import struct
import sys
import zipfile

APP = 0x7F
REFERENCE, DYNAMIC_REFERENCE = 0x01, 0x07


def down(ref):
    """An app resource id one type down; any other id as it is."""
    if ref >> 24 == APP and (ref >> 16) & 0xFF > 1:
        return ref - 0x10000
    return ref


def value(data, at):
    """Mends the Res_value at [at] in place."""
    kind = data[at + 3]
    if kind in (REFERENCE, DYNAMIC_REFERENCE):
        struct.pack_into('<I', data, at + 4, down(struct.unpack_from('<I', data, at + 4)[0]))


def pool(strings, utf8):
    """A string pool chunk holding [strings]."""
    body = bytearray()
    offsets = []
    for s in strings:
        offsets.append(len(body))
        if utf8:
            raw = s.encode('utf-8')
            body += bytes([len(s), len(raw)]) + raw + b'\0'
        else:
            body += struct.pack('<H', len(s)) + s.encode('utf-16-le') + b'\0\0'
    while len(body) % 4:
        body += b'\0'
    start = 28 + 4 * len(strings)
    head = struct.pack('<HHIIIIII', 0x0001, 28, start + len(body), len(strings), 0, 0x100 if utf8 else 0, start, 0)
    return head + b''.join(struct.pack('<I', o) for o in offsets) + body


def strings_of(chunk):
    count, _, flags, start = struct.unpack_from('<IIII', chunk, 8)
    utf8 = bool(flags & 0x100)
    out = []
    for i in range(count):
        at = start + struct.unpack_from('<I', chunk, 28 + 4 * i)[0]
        if utf8:
            length = chunk[at]
            raw_length = chunk[at + 1]
            out.append(chunk[at + 2:at + 2 + raw_length].decode('utf-8'))
        else:
            length = struct.unpack_from('<H', chunk, at)[0]
            out.append(chunk[at + 2:at + 2 + 2 * length].decode('utf-16-le'))
    return out, utf8


def entries(chunk):
    """Mends the entries of a ResTable_type chunk in place."""
    header_size = struct.unpack_from('<H', chunk, 2)[0]
    count, start = struct.unpack_from('<II', chunk, 12)
    for i in range(count):
        offset = struct.unpack_from('<I', chunk, header_size + 4 * i)[0]
        if offset == 0xFFFFFFFF:
            continue
        at = start + offset
        size, flags = struct.unpack_from('<HH', chunk, at)
        if flags & 0x0001:
            parent, maps = struct.unpack_from('<II', chunk, at + 8)
            struct.pack_into('<I', chunk, at + 8, down(parent))
            for m in range(maps):
                item = at + size + 12 * m
                struct.pack_into('<I', chunk, item, down(struct.unpack_from('<I', chunk, item)[0]))
                value(chunk, item + 4)
        else:
            value(chunk, at + size)


def package(chunk):
    header_size = struct.unpack_from('<H', chunk, 2)[0]
    type_strings = struct.unpack_from('<I', chunk, 268)[0]
    out = bytearray(chunk[:header_size])
    at = header_size
    while at < len(chunk):
        kind, _, size = struct.unpack_from('<HHI', chunk, at)
        part = bytearray(chunk[at:at + size])
        if at == type_strings:
            names, utf8 = strings_of(part)
            part = bytearray(pool(names[1:] + names[:1], utf8))
        elif kind in (0x0201, 0x0202):
            if part[8] == 1:
                at += size
                continue
            part[8] -= 1
            if kind == 0x0201:
                entries(part)
        out += part
        at += size
    struct.pack_into('<I', out, 4, len(out))
    return out


def table(data):
    header_size = struct.unpack_from('<H', data, 2)[0]
    out = bytearray(data[:header_size])
    at = header_size
    while at < len(data):
        kind, _, size = struct.unpack_from('<HHI', data, at)
        part = data[at:at + size]
        out += package(part) if kind == 0x0200 else part
        at += size
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def xml(data):
    """Mends the typed attribute values of a compiled XML file."""
    data = bytearray(data)
    at = struct.unpack_from('<H', data, 2)[0]
    while at < len(data):
        kind, header_size, size = struct.unpack_from('<HHI', data, at)
        if kind == 0x0102:
            ext = at + header_size
            start, attribute_size, count = struct.unpack_from('<HHH', data, ext + 8)
            for a in range(count):
                value(data, ext + start + attribute_size * a + 12)
        at += size
    return bytes(data)


def main(apk):
    with zipfile.ZipFile(apk) as old:
        items = [(info, old.read(info)) for info in old.infolist()]
    with zipfile.ZipFile(apk, 'w') as new:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = table(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = xml(data)
            new.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
