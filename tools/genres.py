#!/usr/bin/env python3
"""Resource generator for the game (package `unnamed`).

Writes every resource file the game loads into src/main/resources/res/ from the
readable definitions below (standard library only). Run from the repository root:

    python3 tools/genres.py

Formats follow the loaders in src/main/java/unnamed/GameDataLoader.java and
SmsPayScreen.java (see also /work/shared/notes/resources.md). All numbers are
big-endian. To add content, append to the definitions (IMAGES, SP_STAGES and
TRACK_STAGES ({section: {stage: rows}}), BYTE_GRID_*, the table lists,
STRING_SECTIONS, MAPS) and run the script again.
"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
NSTAGES = 26        # stages 0..25; per-stage blocks and stage rows are sized for these
BG = 1              # shared background image id -> /res/1.png

# ---------------------------------------------------------------------------
# Images: {path under /res without ".png": (width, height, 0xRRGGBB)}.
# Blank placeholders, one flat colour per group, so screens can be told apart.
# ---------------------------------------------------------------------------
LOGO, LOGONEW, MUSIC, GM = 0x202060, 0x402060, 0x205040, 0x503020
TILE, DIALOG, TIP, MENU, BACK = 0x606020, 0x304050, 0x502050, 0x206060, 0x183018
IMAGES = {}
IMAGES.update({'logo/%d' % i: (320, 240, LOGO) for i in range(4)})        # state 0
IMAGES.update({'logonew/logo%d' % i: (64, 64, LOGONEW) for i in range(8)})  # state 0
IMAGES.update({'music/%d' % i: (200, 80, MUSIC) for i in range(3)})        # 0: state 2/3, 1: in-game menu, 2: state 15
IMAGES.update({
    'gm/0': (320, 240, GM),        # state 3
    't35': (18, 9, TILE),          # 9x9-cell sheet, cells 0-1 (DrawUtil particles)
    'dialog0': (8, 8, DIALOG),     # MessageBox panel corner
    'dialog1': (8, 8, DIALOG),     # MessageBox panel edge tile
    'tip/0': (64, 32, TIP),
    str(BG): (320, 240, BACK),     # stage background byteGridH[S][0]; width/16 = backColumns
})
IMAGES.update({'menu/%d' % i: (96, 20, MENU) for i in range(7)})           # state 3


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):
    """Indexed-colour PNG (colour type 3, 8-bit, one PLTE entry) so recolorPng can rewrite it."""
    raw = (b'\0' + bytes(w)) * h                      # filter 0, every pixel palette index 0
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big'))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def container(p):
    """readPngBytes container: s32 L, then the PNG without its 8-byte signature.
    L = 4*len(png)+32 puts the loader's masked bytes (buffer L>>2..+3) in the zero
    padding after IEND, so no mask is ever applied here."""
    L = 4 * len(p) + 32
    assert L >> 2 >= len(p)
    return struct.pack('>i', L) + p[8:]

# ---------------------------------------------------------------------------
# Table encodings: one format string per GameDataLoader reader. Every letter but
# the last is a count (B = u8, h = s16); the last is the element (b s8, h s16, i s32).
# An empty list encodes as a single 0x00 byte.
# ---------------------------------------------------------------------------
R = {
    'ByteArray': 'Bb', 'IntArray': 'Bi', 'IntMatrix': 'BBi',
    'Byte2': 'BBb', 'ByteJagged': 'Bhb', 'Short2': 'BBh', 'ShortJagged': 'Bhh',
    'Short3': 'BBBh', 'Short3b': 'BhBh', 'Short3c': 'BBhh', 'Byte3': 'BBBb', 'Short4': 'BBBBh',
}


def enc(fmt, v):
    if len(fmt) == 1:
        return struct.pack('>' + fmt, v)                  # struct rejects out-of-range values
    return struct.pack('>' + fmt[0], len(v)) + b''.join(enc(fmt[1:], x) for x in v)


def per_stage(reader, by_stage, n=NSTAGES):
    """seekSection block: u8 n; n x s8 present; if any present, n x s32 sub-offsets
    (relative to the end of that table; 0 for absent stages); then the payloads."""
    out = bytes([n]) + bytes(1 if s in by_stage else 0 for s in range(n))
    if not by_stage:
        return out
    subs, body = [], b''
    for s in range(n):
        subs.append(len(body) if s in by_stage else 0)
        if s in by_stage:
            body += enc(R[reader], by_stage[s])
    return out + struct.pack('>%di' % n, *subs) + body


def table(sections):
    """Header of N x s32 absolute offsets, then the sections in order.
    A section is (reader, value) for a global table or ('stage', reader, {stage: value})."""
    blobs = [per_stage(s[1], s[2]) if s[0] == 'stage' else enc(R[s[0]], s[1]) for s in sections]
    pos, offs = 4 * len(blobs), []
    for b in blobs:
        offs.append(pos)
        pos += len(b)
    return struct.pack('>%di' % len(offs), *offs) + b''.join(blobs)

# --- OtherData (15 sections): loadOtherData(true) reads 1 and 10, (false) the rest ---
COS40 = [round(64 * math.cos(math.radians(9 * i))) for i in range(40)]
BYTE_GRID_H = [[BG, -1] for _ in range(NSTAGES)]   # [stage] = {background id, layer ids.. or -1 = none}
BYTE_GRID_A = [[] for _ in range(NSTAGES)]         # [stage] = tile-sheet ids -> /res/t<id>.png
OTHER_DATA = [
    ('Byte2', []),            # 0  parsed, discarded
    ('Byte2', BYTE_GRID_H),   # 1  byteGridH
    ('ByteArray', COS40),     # 2  rawBytes: 64*cos(9deg*i), index+10 = quarter turn
    ('Byte2', []),            # 3  byteGridG: rows {actImageId, stage, stage, ...}
    ('ShortJagged', []),      # 4  otherGridA: actor clip rects, kind != 0
    ('Short3', []),           # 5  otherBlocks: [kind][action] = frame ids
    ('Short2', []),           # 6  shortGridA: slope profiles
    ('Short2', []),           # 7  otherGridC
    ('Byte2', []),            # 8  byteGridB
    ('Byte2', []),            # 9  byteGridC
    ('Byte2', BYTE_GRID_A),   # 10 byteGridA
    ('Short2', []),           # 11 otherGridD
    ('ShortJagged', []),      # 12 otherGridB: player clip rects
    ('Short2', []),           # 13 otherGridE
    ('Short2', []),           # 14 otherGridF
]

# --- DrawActorData (8): 0 drawFrames, 1 drawLayerA, 2 drawLayerB, 3 drawLayerC, 7 drawLayerE; 4-6 unread ---
DRAW_ACTOR_DATA = [('Short3', []), ('Short3', []), ('Short3', []), ('Short3c', []),
                   ('Short3', []), ('Short3', []), ('Short3', []), ('Short3c', [])]

# --- DrawOtherData (12) ---
DRAW_OTHER_DATA = [
    ('Short3b', []),   # 0  drawLayerF: part lists, kinds 14-16
    ('Short3', []),    # 1  drawOtherFrames
    ('Short3', []),    # 2  drawBlocks3: [kind][anim] = frame ids
    ('Short2', []),    # 3  drawGridA: [kind][2*anim+{0,1}] = w,h
    ('Short2', []),    # 4  drawGridB: [kind][2*anim+{0,1}] = dx,dy
    ('Byte2', []),     # 5  byteGridD: actor box w,h
    ('Byte2', []),     # 6  byteGridE: actor box x-offset
    ('Byte3', []),     # 7  drawBytes3: attack-box ids
    ('Short3', []),    # 8  drawBlocks4: attack boxes {dx,dy,w,h}
    ('Byte2', []),     # 9  byteGridF: [tableIndex][action] = hitSet or -1
    ('Short3c', []),   # 10 drawLayerG: kinds 5, 17-22
    ('Short3c', []),   # 11 drawLayerD
]

# --- PersonData (6): 0 personLayers (NPC scripts), 1 personFrames, 2 personGrid (4-D sequences),
#     3 personGridB, 4 personGridC, 5 parsed and discarded ---
PERSON_DATA = [('Short3', []), ('Short3', []), ('Short4', []), ('Short2', []), ('Short2', []),
               ('ByteJagged', [])]

# --- CgInfor (1): trackTable rows of 0xRRGGBB; pairs (0,1) (2,3) (4,5) enemy recolour from/to,
#     (8,9) background recolour on stage id 11 (row 8 holds the BACK colour) ---
TRACK_TABLE = [
    [0x800000, 0x008000, 0x000080], [0x008000, 0x000080, 0x800000],
    [0x808000, 0x800080, 0x008080], [0x800080, 0x008080, 0x808000],
    [0xC04000, 0x40C000, 0x0040C0], [0x40C000, 0x0040C0, 0xC04000],
    [0x404040, 0x808080], [0x808080, 0x404040],
    [BACK, 0x404040], [0x301830, 0x808080],
]
CG_INFOR = [('IntMatrix', TRACK_TABLE)]

# --- SpData (20, all per stage; loadObjectData reads 0,1,6,7,9,11,13,14,15,17,18).
#     {stage: rows}; an empty dict = absent for every stage = the field becomes null. ---
SP_READERS = {1: 'IntArray'}          # indexTable; every other section is readShort2
SP_STAGES = {i: {} for i in range(20)}
#  0 objectGridA  1 indexTable  6 objectGridB (platform parts)  7 objectGridE (NPCs)  9 objectGridF
# 11 actorGridA (organs)  13 objectGridD  14 personGridA  15 objectGridC  17 objectGridH (slopes)
# 18 objectGridG
SP_DATA = [('stage', SP_READERS.get(i, 'Short2'), SP_STAGES[i]) for i in range(20)]

# --- trackInfor (3, per stage): 0 trackGrid (Short2), 1 trackLayers, 2 trackBlocks (Short3) ---
TRACK_STAGES = {0: {}, 1: {}, 2: {}}
TRACK_INFOR = [('stage', r, TRACK_STAGES[i]) for i, r in enumerate(['Short2', 'Short3', 'Short3'])]

# ---------------------------------------------------------------------------
# StringData: sections at fixed byte offsets (GameDataLoader.sectionOffsets), each
# s16 count + count x writeUTF, zero padding in between. loadStringData reads
#   0 -> stringTableD (dialog/message table)  1 -> stringTableB (main menu)
#   2 -> stringTableA   3 -> stringTableC   4 -> stringTableE
#   5, 6 -> not read by present code (6 is open-ended: readStringArray(path, 2897)).
# ---------------------------------------------------------------------------
SECTION_OFFSETS = [0, 1043, 1226, 1547, 2137, 2734, 2897]
STRING_SECTIONS = [
    ['#%d' % i for i in range(150)],                                      # 0 dialog/messages
    ['New game', 'Continue', 'Guardians', 'Sound', 'About', 'Exit'],      # 1 main menu
    ['On', 'Off'],                                                        # 2
    ['Yes', 'No', 'OK', 'Back'],                                          # 3
    ['Loading...', 'Game over', 'No saved game', 'Paused'],               # 4
    ['Press any key'],                                                    # 5
    ['Stage clear'],                                                      # 6
]


def utf(s):
    """Java DataOutputStream.writeUTF: u16 length + modified UTF-8."""
    b, units = bytearray(), s.encode('utf-16-be')
    for u in (int.from_bytes(units[i:i + 2], 'big') for i in range(0, len(units), 2)):
        if 0 < u < 0x80:
            b.append(u)
        elif u < 0x800:
            b += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else:
            b += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    return struct.pack('>H', len(b)) + bytes(b)


def string_data():
    out = b''
    for i, (off, strings) in enumerate(zip(SECTION_OFFSETS, STRING_SECTIONS)):
        sec = struct.pack('>h', len(strings)) + b''.join(utf(s) for s in strings)
        end = SECTION_OFFSETS[i + 1] if i + 1 < len(SECTION_OFFSETS) else None
        assert end is None or off + len(sec) <= end, 'StringData section %d: %d bytes > %d' % (i, len(sec), end - off)
        out += bytes(off - len(out)) + sec
    return out

# ---------------------------------------------------------------------------
# Maps data/newbig<S>.bin (loadMapData): s16 w, s16 h, s32 n + n cells (row-major,
# cell = row*w + col), s32 linkBytes (even) + bytes, s32 trigCount + bytes,
# s32 attrCount + bytes. Cell codes are what GameCanvas.computeSlot returns:
# 0,-1,-2 block sideways; 2,-2,5,-5 floors; 5/-5 drop-through; 1 air.
# ---------------------------------------------------------------------------
AIR, FLOOR, SOLID = 1, 2, 0


def flat_map(w=40, h=15, floor_row=13):
    """Air, a floor row, solid ground below it and solid side columns."""
    return [[SOLID if c in (0, w - 1) or r > floor_row else FLOOR if r == floor_row else AIR
             for c in range(w)] for r in range(h)]


MAPS = {21: flat_map(), 0: flat_map(), 1: flat_map()}   # {stage: rows of cells}


def map_file(rows, links=b'', triggers=b'', attrs=None):
    w, h = len(rows[0]), len(rows)
    cells = bytes(c & 0xFF for r in rows for c in r)
    attrs = bytes(len(cells)) if attrs is None else attrs
    assert len(links) % 2 == 0
    return (struct.pack('>hhi', w, h, len(cells)) + cells + struct.pack('>i', len(links)) + links
            + struct.pack('>i', len(triggers)) + triggers + struct.pack('>i', len(attrs)) + attrs)

# ---------------------------------------------------------------------------
# music/music.mid: Standard MIDI File, format 0, one track (own tune, 12 notes).
# ---------------------------------------------------------------------------
TUNE = [(60, 1), (64, 1), (67, 1), (72, 2), (67, 1), (65, 1), (69, 1), (67, 2),
        (64, 1), (62, 1), (59, 1), (60, 4)]    # (MIDI note, length in eighths)


def vlq(n):
    b = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        b.insert(0, n & 0x7F | 0x80)
    return bytes(b)


def midi():
    ppq, eighth = 96, 48
    trk = b'\0\xff\x51\x03' + (500000).to_bytes(3, 'big') + b'\0\xc0\x00'   # 120 bpm, piano
    for note, length in TUNE:
        trk += b'\0' + bytes([0x90, note, 96]) + vlq(length * eighth) + bytes([0x80, note, 0])
    trk += b'\0\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, ppq)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)

# ---------------------------------------------------------------------------
# SmsPayScreen files (plain DataOutputStream layouts)
# w.w (loadSettings): s32 code; s32 a; s64 b; UTF payload; s64 smsNumber.
#   suffix = "" + code + a + b; code 0 would send the payload alone.
# u.u (loadResource(type)): 1 skipped byte, then records read in order; record
#   number `type` (1-based) wins: s8 quota; UTF title; UTF tail; UTF helpText; UTF retryText.
#   helpText/retryText are shown cut into 9-character lines.
# ---------------------------------------------------------------------------
SMS_CODE, SMS_A, SMS_B, SMS_PAYLOAD, SMS_NUMBER = 10000, 0, 0, 'GAME', 10000
PAY_RECORDS = [   # type 1, 2, 3
    (2, 'Unlock the full game.', ' Press Send to go on.',
     'Send two messages to unlock all stages. Each message costs a small fee. Press Back to return.',
     'Sending failed. Check your signal and try again.'),
    (2, 'Unlock special skills.', ' Press Send to go on.',
     'Send two messages to unlock both special skills. They stay unlocked in every saved game.',
     'Sending failed. Check your signal and try again.'),
    (2, 'Revive here.', ' Press Send to go on.',
     'Send two messages to revive on the spot with full health. Otherwise the stage restarts.',
     'Sending failed. Check your signal and try again.'),
]


def w_w():
    return struct.pack('>iiq', SMS_CODE, SMS_A, SMS_B) + utf(SMS_PAYLOAD) + struct.pack('>q', SMS_NUMBER)


def u_u():
    return b'\x01' + b''.join(struct.pack('>b', q) + b''.join(utf(t) for t in texts)
                              for q, *texts in PAY_RECORDS)

# ---------------------------------------------------------------------------


def files():
    out = {name + '.png': container(png(*spec)) for name, spec in IMAGES.items()}
    out.update({
        'OtherData': table(OTHER_DATA), 'DrawActorData': table(DRAW_ACTOR_DATA),
        'DrawOtherData': table(DRAW_OTHER_DATA), 'PersonData': table(PERSON_DATA),
        'CgInfor': table(CG_INFOR), 'SpData': table(SP_DATA), 'trackInfor': table(TRACK_INFOR),
        'StringData': string_data(), 'music/music.mid': midi(), 'w.w': w_w(), 'u.u': u_u(),
    })
    out.update({'data/newbig%d.bin' % s: map_file(rows) for s, rows in MAPS.items()})
    return out


def main():
    assert len(OTHER_DATA) == 15 and len(DRAW_ACTOR_DATA) == 8 and len(DRAW_OTHER_DATA) == 12
    assert len(PERSON_DATA) == 6 and len(SP_DATA) == 20 and len(TRACK_INFOR) == 3
    assert len(BYTE_GRID_H) == len(BYTE_GRID_A) == NSTAGES and len(COS40) == 40
    for name, data in sorted(files().items()):
        path = os.path.join(ROOT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%6d  res/%s' % (len(data), name))


if __name__ == '__main__':
    main()
