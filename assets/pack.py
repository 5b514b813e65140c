#!/usr/bin/env python3
"""Packs the game's resources from the plain sources in this folder into src/main/resources.

strings.txt -> /a (string table), font.txt -> /c (glyph table) and /d (glyph sheet PNG),
art.txt -> the placeholder PNGs and the sheets /f /g /h /i /j /k, plus /f4 (sound index)
and /g4 (menu music, a short MIDI file). Packed files are the format GameMenu's loader
reads: a 3-byte length (7 bits each), then the payload XOR 0x7f.
Run: python3 assets/pack.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def packed(payload):
    n = len(payload)
    assert n < (1 << 22)
    return bytes([n & 0x7f, (n >> 7) & 0x7f, n >> 14]) + bytes(b ^ 0x7f for b in payload)


def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))


def png(w, h, color_type, rows):
    raw = b''.join(b'\0' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, color_type, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def strings():
    table, flags = [], []
    flag_next = False
    for line in open(os.path.join(HERE, 'strings.txt'), encoding='ascii').read().split('\n')[:-1]:
        if line.startswith('# '):
            continue
        if line == '@section':
            flag_next = True
            continue
        assert len(line) <= 127 and all(32 <= ord(ch) <= 126 for ch in line), line
        flags.append(flag_next)
        table.append(line)
        flag_next = False
    body = b''.join((b'\x01' if f else b'') + s.encode('ascii') + b'\0' for s, f in zip(table, flags))
    write('/a', packed(struct.pack('<II', len(table), sum(flags)) + body))


def font():
    glyphs = []
    for line in open(os.path.join(HERE, 'font.txt'), encoding='ascii').read().split('\n'):
        if line.startswith('char '):
            glyphs.append([])
        elif glyphs and line:
            glyphs[-1].append(line)
    height = 10
    sheet = [[0] * 128 for _ in range(height * ((len(glyphs) + 15) // 16))]
    table = bytearray([len(glyphs), height, 1, 32, 126])
    for i, rows in enumerate(glyphs):
        gx, gy = (i % 16) * 8, (i // 16) * height
        assert len(rows) == height and len(rows[0]) <= 8
        for y, row in enumerate(rows):
            for x, ch in enumerate(row):
                sheet[gy + y][gx + x] = 1 if ch == '#' else 0
        table += bytes([gx, gy, len(rows[0])])
    write('/c', packed(bytes(table)))
    ink = bytes([0x20, 0x20, 0x20, 0xff])
    write('/d', png(128, len(sheet), 6, [b''.join(ink if p else b'\0\0\0\0' for p in r) for r in sheet]))


def frame(w, h, index, palette):
    """One sheet record: a W x H frame of one colour, rebuilt into a PNG by TextLayout.nextSprite."""
    z = zlib.compress(b''.join(b'\0' + bytes((w + 1) // 2) for _ in range(h)), 9)
    idat = chunk(b'IDAT', z)
    ihdr_crc = zlib.crc32(b'IHDR' + struct.pack('>IIBBBBB', w, h, 4, 3, 0, 0, 0))
    plte_crc = zlib.crc32(b'PLTE' + palette[3 * index:3 * index + 3])
    body = (bytes([len(idat) >> 7, len(idat) & 0x7f, w, h]) + struct.pack('>II', ihdr_crc, plte_crc)
            + bytes([1, index]) + idat)
    assert len(body) < (1 << 14) and 41 + 3 + 4 + 13 + len(idat) + 12 <= 1734
    return bytes([len(body) >> 7, len(body) & 0x7f]) + body


def art():
    colors, palette = {'clear': 0}, bytearray(768)
    sheet = None

    def flush():
        if sheet:
            write(sheet[0], packed(bytes(sheet[1])))

    for line in open(os.path.join(HERE, 'art.txt'), encoding='ascii'):
        f = line.split()
        if not f or f[0].startswith('#'):
            continue
        if f[0] == 'color':
            colors[f[1]] = len(colors)
            palette[3 * colors[f[1]]:3 * colors[f[1]] + 3] = bytes.fromhex(f[2])
        elif f[0] == 'png':
            w, h, rgb = int(f[2]), int(f[3]), palette[3 * colors[f[4]]:3 * colors[f[4]] + 3]
            write(f[1], png(w, h, 2, [bytes(rgb) * w] * h))
        elif f[0] == 'sheet':
            flush()
            sheet = (f[1], bytearray(palette if 'palette' in f else b''))
        elif f[0] == 'frames':
            for _ in range(int(f[1])):
                sheet[1].extend(frame(int(f[2]), int(f[3]), colors[f[4]], palette))
    flush()


def sounds():
    # Eight sounds, each flagged 0: there are no sound files, so none is played.
    write('/f4', packed(bytes([8, 0, 0, 0, 0, 0, 0, 0, 0])))
    # Menu music: a short tune (C E G C), one track, 96 ticks a quarter note.
    events = b'\x00\xc0\x00'
    for note in (60, 64, 67, 72):
        events += b'\x00\x90' + bytes([note, 100]) + b'\x60\x80' + bytes([note, 0])
    events += b'\x00\xff\x2f\x00'
    write('/g4', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    strings()
    font()
    art()
    sounds()
