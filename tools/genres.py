#!/usr/bin/env python3
"""Resource generator for the game (package `unnamed`).

Writes every resource file the game loads into src/main/resources/res/ from the
readable definitions below (standard library only). Run from the repository root:

    python3 tools/genres.py

Formats follow the loaders in src/main/java/unnamed/GameDataLoader.java and
SmsPayScreen.java (see also /work/shared/notes/resources.md). All numbers are
big-endian. To add content, append to the definitions (IMAGES, SP_STAGES and
TRACK_STAGES ({section: {stage: rows}}), BYTE_GRID_*, the player tables (ACTION_FRAMES,
POSES, HITS), SPRITES, the table lists, STRING_SECTIONS, MAPS) and run the script again.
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
PLAYER, ACT, HUD, FX = 0xFF6020, 0x804080, 0x6080A0, 0xFFFF80
WALL, GROUND, LEDGE, LADDER = 0x707070, 0x30A030, 0xB08040, 0xE0C040   # background tiles 0-3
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
    str(BG): (320, 240, (BACK, WALL, GROUND, LEDGE, LADDER)),  # stage background stageBacks[S][0];
    # 16-px tile sheet (backColumns = width/16); top-row tiles 0-3 are the map tiles (map_file attrs)
    'act/0': (32, 48, PLAYER),     # player sheet; clip rects in PLAYER_CLIPS
    't10': (64, 64, FX),           # 16x16-cell sheet: effect and shot sprites (SPRITES), stages 1, 21
    'armLevel/5': (16, 16, HUD),   # loaded by every unloadPartial
    'armLevel/10': (16, 16, HUD),  # loadExtraImages
    'statusBar/2': (80, 10, HUD),  # 10-digit strips (drawNumber: width/10)
    'statusBar/9': (80, 10, HUD),
    'statusBar/17': (16, 96, HUD),  # 6 frames stacked vertically
})
IMAGES.update({'act/%d' % i: (16, 16, ACT) for i in (1, 4, 23, 25, 27, 29)})   # loadLevelImages, act/27
IMAGES.update({'statusBar/%d' % i: (16, 16, HUD) for i in range(22) if i not in (2, 9, 17)})
IMAGES.update({'magicBack/%d' % i: (16, 16, HUD) for i in range(4)})   # one per GameCanvas.magicBackImages slot
IMAGES.update({'t%d' % i: (16, 16, TILE) for i in (115, 116)})        # loadTileImages (stage 21 or sfxOn)
IMAGES.update({'menu/%d' % i: (96, 20, MENU) for i in range(7)})           # state 3


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):
    """Indexed-colour PNG (colour type 3, 8-bit) so recolorPng can rewrite it. rgb is one colour,
    or a tuple: then the 16x16 tile i of the top row has colour i+1, every other pixel colour 0."""
    cols = rgb if isinstance(rgb, tuple) else (rgb,)
    top = bytes(x // 16 + 1 if x // 16 + 1 < len(cols) else 0 for x in range(w))
    raw = b''.join(b'\0' + (top if y < 16 else bytes(w)) for y in range(h))   # filter 0
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(c.to_bytes(3, 'big') for c in cols))
            + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def container(p):
    """readPngBytes container: s32 L, then the L - 8 bytes of the buffer after the signature:
    the PNG without its 8-byte signature and zero padding. L = 4*len(png)+32 puts the loader's
    masked bytes (buffer L>>2..+3) in the padding after IEND, so no mask is ever applied here."""
    L = 4 * len(p) + 32
    assert L >> 2 >= len(p)
    return struct.pack('>i', L) + p[8:] + bytes(L - len(p))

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


# ---------------------------------------------------------------------------
# Player (Player2: kind 0, attackKind 0, tableIndex 0, so row 0 of every table below).
# Player2.setState(a) -> changeFrame(a, byteGridA[attackKind]): action a takes the frame list
# actionFrames[0][byteGridA[0][a]] (-1 would mean a itself), so byteGridA[0] = 0..57 (identity).
# Frame id f = the pose of action f (0..57; state 52 forces frame 57 while rising); a list of n
# copies lasts n ticks. Player2.advanceScript changes state when a list ends, so the timed actions
# get several frames: 8/9/10/21/52 attacks, 44 shot (weapon 1 fires on frame 4), 13 skill (events
# on frames 1-70 and length-8..-4), 17, 20, 24, 29, 50, 22 (then exitLevel), 53. 11 and 14 end on
# landing, the rest loop.
# ---------------------------------------------------------------------------
NACT = 58
ACTION_FRAMES = {8: 4, 9: 4, 10: 4, 21: 4, 17: 4, 20: 4, 24: 4, 29: 4, 50: 4,
                 44: 6, 52: 6, 22: 8, 53: 8, 13: 80}
PLAYER_ACTIONS = [[a] * ACTION_FRAMES.get(a, 1) for a in range(NACT)]
# clip id (1-based): (w, h, dx) in act/0 from (0,0); drawn at posX+dx (mirrored when facing left),
# posY-h, so posY is the feet and the body is centred on posX
PLAYER_CLIPS = {1: (24, 40, -12), 2: (32, 40, -12), 3: (24, 28, -12), 4: (32, 16, -16)}
POSES = {a: 2 for a in (8, 9, 10, 13, 21, 44, 52, 53)}   # 2 attack, 3 crouch, 4 lying, else 1 stand
POSES.update({25: 3, 22: 4})
PLAYER_PARTS = [[0, c, PLAYER_CLIPS[c][2], -PLAYER_CLIPS[c][1]] for c in (POSES.get(f, 1) for f in range(NACT))]
# Body box per action (frameWidths w,h; frameMargins x-offset): 20x38 centred on posX. Height < 40:
# Player2.getHitbox (feet box 14 high, 25 below the body top) must still meet a platform the player
# stands on (Assets, feet at its top + 1), or findTransition drops the rider every other tick.
BODY_WH, BODY_DX = [20, 38] * NACT, [-10, 0] * NACT
# Attack boxes {dx,dy,w,h} from (posX,posY), mirrored when facing left; HITS: action -> box id
# per frame (-1 none), one entry per frame plus a trailing -1 for frameNo == length
HIT_BOXES = [[8, -36, 44, 24], [8, -44, 48, 36], [-4, -40, 32, 44], [-110, -130, 220, 150]]
HITS = {8: [-1, 0, 0, -1], 9: [-1, 1, 1, -1], 10: [-1, 0, 0, -1], 21: [2, 2, 2, 2],
        52: [-1, -1, 1, 1, 1, -1], 13: [3 if 21 <= f <= 70 else -1 for f in range(80)]}
HIT_SETS = sorted(HITS)
HIT_INDEX = [HIT_SETS.index(a) if a in HITS else -1 for a in range(NACT)]   # hitFrameIndex row 0

# ---------------------------------------------------------------------------
# SpriteObject kinds {kind: frames per anim}: shots 1 (weapon anims 7-9) and 2 (skill 13, anims
# 0-24; Enemy.draw), effects 11, 12, 13, 15, 17, 20, 22 (Effect.spawnEffect by Player2 items,
# skills and exit, Boss, Enemy, Npc) and 14 (OrganMover: the stage-21 ladder). Every anim uses
# frame id 0 = one 16x16 part of t10 centred on pos. Effect type 37 (kind 12 anim 11) needs
# frames 3 and 14, type 33 (kind 22 anim 0) frames 10-35. Part lists: kinds 14-16 in drawLayerF,
# 5 and 17-22 in drawLayerG, others drawOtherFrames. Kind 14 draws nothing (the map draws the
# ladder); its bounds are the ladder's.
# ART {kind: (anims, frames, boxes)}: anims = frame-id lists (animFrames), frames = part lists
# [image, subframe (1 = 16x16 cell of t10, 2 = 16x8), dx, dy] * n, boxes = (w, h, dx, dy) per
# anim (animSizes, animOffsets: bounds from pos). Kind 0: Sprite category 2 hazards draw anim 0,
# Assets objects (objectData) draw and take their bounds from anim objectData[i][0]. Kind 6:
# OrganSwitch/OrganSwitch2.
# ---------------------------------------------------------------------------
LADDER_XYWH = (480, 80 - BODY_WH[1], 16, 128)   # stage 21 ladder object (head range), see MAPS
SPRITES = {1: [1] * 14, 2: [1] * 25, 11: [4] * 13, 12: [4] * 11 + [16], 13: [4] * 5, 14: [1],
           15: [4] * 3, 17: [4], 20: [4] * 3, 22: [40]}


def cells(n, dy=0, sub=1):
    """n t10 cells in a row from the object's top-left corner."""
    return [v for i in range(n) for v in (10, sub, 16 * i, dy)]


ART = {k: ([[0] * n for n in a], [[10, 1, -8, -8]], [(16, 16, -8, -8)] * len(a)) for k, a in SPRITES.items()}
ART[14] = ([[0]], [[]], [LADDER_XYWH[2:] + (0, 0)])
ART[0] = ([[0], [1]], [cells(6, 8, 2), cells(3)], [(96, 8, 0, 0), (48, 16, 0, 0)])   # 0 spikes, 1 platform
ART[6] = ([[0], [1]], [cells(1) + [10, 1, 0, 16], [10, 1, 0, 16]], [(16, 32, 0, 0)] * 2)  # 0 armed, 1 fired
NKINDS = max(ART) + 1


def kinds(f, which=lambda k: True):
    return [f(k) if k in ART and which(k) else [] for k in range(NKINDS)]


def sprite_parts(which):
    return kinds(lambda k: ART[k][1], which)

# --- OtherData (15 sections): loadOtherData(true) reads 1 and 10, (false) the rest ---
COS40 = [round(64 * math.cos(math.radians(9 * i))) for i in range(40)]
STAGE_BACKS = [[BG, -1] for _ in range(NSTAGES)]   # [stage] = {background id, layer ids.. or -1 = none}
BYTE_GRID_A = [[] for _ in range(NSTAGES)]         # [stage] = tile-sheet ids -> /res/t<id>.png
BYTE_GRID_A[1] = BYTE_GRID_A[21] = [10]
BYTE_GRID_A[0] = list(range(NACT))                 # also the player's action map (see Player);
#                                                    a stage-0 load would ask for t0..t57
OTHER_DATA = [
    ('Byte2', []),            # 0  parsed, discarded
    ('Byte2', STAGE_BACKS),   # 1  stageBacks
    ('ByteArray', COS40),     # 2  cosineTable: 64*cos(9deg*i), index+10 = quarter turn
    ('Byte2', []),            # 3  enemySheets: rows {actImageId, stage, stage, ...}
    ('ShortJagged', []),      # 4  clipRects: actor clip rects, kind != 0
    ('Short3', [PLAYER_ACTIONS]),  # 5  actionFrames: [kind][action] = frame ids
    ('Short2', []),           # 6  slopeProfiles: slope profiles
    ('Short2', []),           # 7  otherGridC
    ('Byte2', [[-1] * NACT]),  # 8  byteGridB: no consumer; row 0 = identity action map (-1s)
    ('Byte2', []),            # 9  byteGridC
    ('Byte2', BYTE_GRID_A),   # 10 byteGridA
    ('Short2', []),           # 11 otherGridD
    ('ShortJagged', [[v for c in sorted(PLAYER_CLIPS) for v in (0, 0) + PLAYER_CLIPS[c][:2]]]),
    #                           12 playerClipRects: player clip rects
    ('Short2', []),           # 13 otherGridE
    ('Short2', []),           # 14 otherGridF
]

# --- DrawActorData (8): 0 drawFrames, 1 smallLayouts, 2 playerLayouts, 3 largeLayouts, 7 wideLayouts; 4-6 unread ---
SUBFRAMES = [[0, 0, 16, 16], [0, 0, 16, 8]]   # drawFrames of every kind: source rects in t10 (subframe 1, 2)
DRAW_ACTOR_DATA = [('Short3', kinds(lambda k: SUBFRAMES)), ('Short3', []), ('Short3', [PLAYER_PARTS]),
                   ('Short3c', []),
                   ('Short3', []), ('Short3', []), ('Short3', []), ('Short3c', [])]

# --- DrawOtherData (12) ---
DRAW_OTHER_DATA = [
    ('Short3b', sprite_parts(lambda k: 14 <= k <= 16)),   # 0  drawLayerF: part lists, kinds 14-16
    ('Short3', sprite_parts(lambda k: k < 14)),          # 1  drawOtherFrames
    ('Short3', kinds(lambda k: ART[k][0])),                # 2  animFrames: [kind][anim] = frame ids
    ('Short2', kinds(lambda k: [v for b in ART[k][2] for v in b[:2]])),
    #                                                      3  animSizes: [kind][2*anim+{0,1}] = w,h
    ('Short2', kinds(lambda k: [v for b in ART[k][2] for v in b[2:]])),
    #                                                      4  animOffsets: [kind][2*anim+{0,1}] = dx,dy
    ('Byte2', [BODY_WH]),       # 5  frameWidths: actor box w,h
    ('Byte2', [BODY_DX]),       # 6  frameMargins: actor box x-offset
    ('Byte3', [[HITS[a] + [-1] for a in HIT_SETS]]),   # 7  hitFrameData: attack-box ids
    ('Short3', [HIT_BOXES]),    # 8  hitFrameBoxes: attack boxes {dx,dy,w,h}
    ('Byte2', [HIT_INDEX]),     # 9  hitFrameIndex: [tableIndex][action] = hitSet or -1
    ('Short3c', sprite_parts(lambda k: k >= 17)),        # 10 drawLayerG: kinds 5, 17-22
    ('Short3c', []),   # 11 drawLayerD
]

# --- PersonData (6): 0 personScripts (NPC scripts), 1 stageScripts, 2 sequenceTables (4-D sequences),
#     3 bossData, 4 altBossData, 5 parsed and discarded ---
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
#  0 objectData  1 indexTable  6 platformParts (platform parts)  7 npcData (NPCs)  9 platformData
# 11 organData (organs)  13 goodsData  14 sceneObjects  15 hazardData  17 slopeData (slopes)
# 18 objectGridG
# organData[21]: the ladder as an OrganMover row {x,y,anim,group,w,h,tag,velY,mode 12}
# (getKind() = mode; Actor.isInDanger takes kind-12/17 organs as ladders/ropes)
SP_STAGES[11][21] = [[x, y, 0, 0, w, h, 0, 0, 12] for x, y, w, h in [LADDER_XYWH]]
# Stage 1 (see stage1()): a switch starts a lift, a platform swings over spikes.
# objectData rows = Assets objects (GameCanvas.mapObjects, the platforms the player
# lands on): {anim (kind 0), type, 0, x, y, speed (-1 hidden), done (1 = still until a switch),
# 0, then type 2: ampX, ampY (ellipse round x,y, 40 ticks a turn) / type 3: path x,y pairs}
SP_STAGES[0][1] = [
    [1, 3, 0, 464, 176, 2, 1, 0, 464, 176, 464, 79],   # 0 lift: 2 px a tick between y 176 and 79
    [1, 2, 0, 904, 160, 0, 0, 0, 96, 0],               # 1 swings (left edge x 856..952) at y 160 over the spikes
]
# organData: OrganSwitch2 {x, y, action, group 2, objId, objEndId, anim, trigger anim, next anim,
# phase + 1, effectId}: phase 0 fires after 4 hits (one a swing, each undone after 20 ticks
# without a hit); action 8 = run platform objId..objEndId (GameCanvas.triggerAuto); effectId =
# ticks of screen shake
SP_STAGES[11][1] = [[320, 176, 8, 2, 0, 0, 0, 0, 1, 1, 6],
                    [736, LADDER_XYWH[1], 0, 0, 16, 128, 0, 0, 12]]   # a ladder up to the ledge
# hazardData: hazards (Sprite category 2) {x, y, w, h, damage}; drawn with kind 0 anim 0
SP_STAGES[15][1] = [[880, 200, 96, 8, 30]]
SP_DATA = [('stage', SP_READERS.get(i, 'Short2'), SP_STAGES[i]) for i in range(20)]

# --- trackInfor (3, per stage): 0 guardData (Short2), 1 guardScripts, 2 guardWaves (Short3) ---
TRACK_STAGES = {0: {}, 1: {}, 2: {}}
TRACK_INFOR = [('stage', r, TRACK_STAGES[i]) for i, r in enumerate(['Short2', 'Short3', 'Short3'])]

# ---------------------------------------------------------------------------
# StringData: sections at fixed byte offsets (GameDataLoader.sectionOffsets), each
# s16 count + count x writeUTF, zero padding in between. loadStringData reads
#   0 -> dialogStrings (dialog/message table)  1 -> menuStrings (main menu)
#   2 -> choiceStrings   3 -> stringTableC   4 -> promptStrings
#   5, 6 -> not read by present code (6 is open-ended: readStringArray(path, 2897)).
# ---------------------------------------------------------------------------
SECTION_OFFSETS = [0, 1043, 1226, 1547, 2137, 2734, 2897]
STRING_SECTIONS = [
    ['#%d' % i for i in range(150)],                                      # 0 dialog/messages
    ['New game', 'Continue', 'Guardians', 'Sound', 'About', 'Exit'],      # 1 main menu
    ['On', 'Off'],                                                        # 2
    ['Yes', 'No', 'OK', 'Back'],                                          # 3
    ['Loading...', 'Game over', 'No saved game', 'Paused', 'Press'],      # 4 (4: key-wait prompt)
    ['Press any key'],                                                    # 5
    ['Stage clear'],                                                      # 6
]


# ---------------------------------------------------------------------------
# Stage 1 combat: two kinds of ordinary foes, a guard, a boss, goods of every kind. It only
# edits the definitions above, in place.
#
# Foes are Boss actors. The typeId (column 4 of their row) picks the row of DrawUtil.statTable,
# fixed in the Java code: {atk, def, kind, maxHits, tableIndex, speed, burstCount}, and the
# action map byteGridA[typeId] (Boss.setState: actionFrames[kind][map[a]], -1 = a itself):
#   7  ordinary A  atk 22, kind 1 (smallLayouts), tableIndex 10, speed 5, 3 drops
#   10 ordinary B  atk 25, kind 6 (smallLayouts), tableIndex 13, speed 2, 6 drops
#   2  guard       atk 26, kind 3 (largeLayouts), tableIndex 5, speed 2, 3 drops; never walks off a
#                  ledge; its action 13 fires Enemy kind 1 anim 2 (28 damage) on frame id 7 at frameNo 3
#   23 boss        atk 36, kind 2 (smallLayouts), tableIndex 26 (stage mode), the first mission's
#                  target; its action 15 fires Enemy kind 1 anim 13 on frame id 12 at frameNo 28..64
# byteGridA rows 0..25 are also the stages' tile-sheet lists (loadTiles): rows 2, 7 and 10 become
# action maps, so stages 2, 7, 10 and 23 cannot list tile sheets (a load of them would ask for t-1).
# ---------------------------------------------------------------------------
NFOE = 39                                   # foe actions 0..38 (guards use 36 and 38)
# typeId: (kind, tableIndex, act image, clip w, h, body w, h, strike action, strike box, frames)
FOES = {
    7: (1, 10, 10, 24, 40, 20, 40, 8, [6, -36, 30, 28], {8: [8] * 6}),
    10: (6, 13, 11, 28, 44, 24, 44, 8, [8, -40, 32, 30], {8: [8] * 6}),
    2: (3, 5, 12, 24, 40, 20, 40, None, None, {13: [7] * 6}),
    23: (2, 26, 13, 48, 64, 40, 64, 1, [10, -60, 40, 56], {1: [1] * 4, 15: [12] * 66}),
}
FOE_COMMON = {11: [0] * 4, 14: [0] * 8, 38: [0] * 4}   # hurt, death (the boss's ends in onDefeated), guard loop
IMAGES.update({'act/10': (24, 40, 0xC03030), 'act/11': (28, 44, 0xC07030),
               'act/12': (24, 40, 0x3030C0), 'act/13': (48, 64, 0x802080)})
OTHER_DATA[3] = ('Byte2', [[img, 1] for img in (10, 11, 12, 13)])      # enemySheets: act images of stage 1


def rows_upto(n, fill):
    return [fill(i) for i in range(n)]


def foe(kind=None, table=None):
    return next((f for f in FOES.values() if kind in (None, f[0]) and table in (None, f[1])), None)


def foe_actions(f):
    return [f[9].get(a, FOE_COMMON.get(a, [0])) for a in range(NFOE)]


OTHER_DATA[4] = ('ShortJagged', rows_upto(7, lambda k: [0, 0, foe(kind=k)[3], foe(kind=k)[4]] if foe(kind=k) else []))
OTHER_DATA[5] = ('Short3', rows_upto(7, lambda k: PLAYER_ACTIONS if k == 0 else foe_actions(foe(kind=k)) if foe(kind=k) else []))
for t in (2, 7, 10, 23):
    BYTE_GRID_A[t] = [-1] * NFOE
OTHER_DATA[10] = ('Byte2', BYTE_GRID_A)


def foe_parts(k):   # 13 frame ids (0..12), each the whole clip, feet on posY, centred on posX
    f = foe(kind=k)
    return [[f[2], 1, -(f[3] // 2), -f[4]]] * 13 if f else []


DRAW_ACTOR_DATA[1] = ('Short3', rows_upto(7, lambda k: foe_parts(k) if k in (1, 2, 6) else []))   # smallLayouts
DRAW_ACTOR_DATA[3] = ('Short3c', rows_upto(4, lambda k: foe_parts(k) if k == 3 else []))       # largeLayouts
DRAW_ACTOR_DATA[7] = ('Short3c', rows_upto(6, lambda k: foe_parts(k) if k == 5 else []))       # wideLayouts


def body(t):    # frameWidths/frameMargins rows by tableIndex, and by kind (Actor.landOnFloor, bounceOnFloor)
    f = foe(table=t) or foe(kind=t)
    return f and ([f[5], f[6]] * NFOE, [-(f[5] // 2), 0] * NFOE)


def strike(t):  # hitFrameIndex, hitFrameData (one entry per frame plus a trailing -1), hitFrameBoxes
    f = foe(table=t)
    if not f:
        return [], [], []
    a, box = f[7], f[8]
    if a is None:
        return [-1] * NFOE, [], []
    n = len(foe_actions(f)[a])
    frames = [0] * (n + 1) if a == 1 else [-1, -1, 0, 0] + [-1] * (n - 3)   # charge: every frame
    return [0 if i == a else -1 for i in range(NFOE)], [frames], [box]


DRAW_OTHER_DATA[5] = ('Byte2', [BODY_WH] + rows_upto(40, lambda t: body(t)[0] if body(t) else [])[1:])
DRAW_OTHER_DATA[6] = ('Byte2', [BODY_DX] + rows_upto(40, lambda t: body(t)[1] if body(t) else [])[1:])
DRAW_OTHER_DATA[9] = ('Byte2', [HIT_INDEX] + rows_upto(40, lambda t: strike(t)[0])[1:])
DRAW_OTHER_DATA[7] = ('Byte3', DRAW_OTHER_DATA[7][1][:1] + rows_upto(40, lambda t: strike(t)[1])[1:])
DRAW_OTHER_DATA[8] = ('Short3', DRAW_OTHER_DATA[8][1][:1] + rows_upto(40, lambda t: strike(t)[2])[1:])

# Goods (Projectile kind 11, anim = goods type = Projectile.itemTable row; drops 2, 3, 13 too):
# kind 11 needs anims 0..15.
SPRITES[11] = [4] * 16
DRAW_OTHER_DATA[2][1][11] = [[0] * n for n in SPRITES[11]]   # animFrames
DRAW_OTHER_DATA[3][1][11] = [16, 16] * len(SPRITES[11])     # animSizes
DRAW_OTHER_DATA[4][1][11] = [-8, -8] * len(SPRITES[11])     # animOffsets

# Goods on the stage: SpData 13 (goodsData) rows {x, y, type}, placed by GameCanvas.placeGoods.
# 0 heal 50 over time (+10 MP), 1 money (flies to the HUD), 2 EXP +10, 4/5/6 weapons 1-3 (+50
# ammo), 9 counter, 14 mission item, 15 slot ticket (property 16).
SP_STAGES[13][1] = [[80 + 16 * i, 200, g] for i, g in enumerate((0, 1, 2, 4, 5, 6, 9, 14, 15))]

# Guards and ordinary foes: trackInfor 0 (guardData) rows {x, y, hp, sequence, typeId, minX,
# maxX}; trackInfor 1 (guardScripts) row i = the patrol script of row i: opcode 1 walks to x,
# 100 waits. Feet on the floor (y 208): a guard below its spawn height leaves its patrol.
TRACK_STAGES[0][1] = [[260, 208, 40, 0, 7, 220, 300], [340, 208, 60, 0, 10, 320, 380],
                      [410, 208, 90, 2, 2, 400, 430]]
TRACK_STAGES[1][1] = [[[1, r[5]], [100, 20], [1, r[6]], [100, 20]] for r in TRACK_STAGES[0][1]]

# sequenceTables (PersonData 2) [sequence][script][entry]: a guard row's column 3 picks the
# sequence and its sight box DrawUtil.hitBoxes[sequence]. Scripts: 0 idle, 1 chase (after a
# hit), 2 attack (on sight), 3 = the patrol above, 5 free, 6 pause. Sequence 0 melee (8),
# sequence 2 shooter (13).
def guard_seq(attack):
    return [[[0], [100, 15]], [[36], [100, 8]], [[attack]], [], [], [[36], [100, 8]], [[0], [100, 10]]]


PERSON_DATA[2] = ('Short4', [guard_seq(8), [], guard_seq(13)])

# The boss: bossData (PersonData 3) rows {x, y, hp, script, typeId, stage, nextScript,
# altScript}. Column 5 (unread by Boss) is the stage that places it. The row index is the
# variant: dropRewards reads DrawUtil.rewardTables[variant - 1], so row 0 is a placeholder (stage -1).
# Its script is stageScripts (PersonData 1) row 0: face the player (51), shoot (15), idle (0),
# wait (100), charge to x (1: x, speed, vy), ...; the closing idle restarts it.
PERSON_DATA[3] = ('Short2', [[0, 0, 1, 0, 23, -1, 0, 0], [560, 208, 300, 0, 23, 1, 0, 0]])
PERSON_DATA[1] = ('Short3', [[[51], [15], [0], [100, 12], [1, 460, 6, 0], [51], [15], [0], [100, 12],
                              [1, 590, 6, 0], [0]]])


# ---------------------------------------------------------------------------
# Town NPCs on stage 0.
# Npc(i) reads npcData[i] = {x, y, animIndex, kind, scriptId, facing, attackKind, tableIndex}.
# Npc.setState(a) -> changeFrame(a, byteGridA[attackKind]): frames = actionFrames[kind][byteGridA
# [attackKind][a]] (only state 0 is used; the constructor's setState(0) overwrites animIndex, so
# column 2 is 0). Actor.draw: parts smallLayouts[kind][frame] = {act image, clip (1-based), dx, dy},
# clips clipRects[kind] = 4 shorts {sx, sy, w, h} each; box frameWidths/frameMargins[tableIndex] (getContactBounds
# widens it by 20, kind 11 uses a fixed 55x78 box starting 20 px right of posX).
# byteGridA rows 6..11 are also the tile-sheet lists of stages 6..11 (loadTiles): each holds one id,
# byteGridA[k] = [k], so NPC attackKind k draws the look actionFrames[NPC_KIND][k] and a stage-k load
# asks for t<k> (added below with the stage-0 sheets).
# ---------------------------------------------------------------------------
NPC_KIND, NPC_TABLE, NPC_ACT, NPC_SCRIPT = 11, 40, 3, 26  # Actor kind (bosses use 1-10, the pet 21),
#   frameWidths/frameMargins row (bosses 3-39), act/3 sheet, personScripts row (rows 0-25 are the player's
#   stage-entry scripts, GameCanvas.resetGame runs personScripts[stage] when not empty)
NPC_FLOOR = 13 * 16                 # feet on the stage-0 floor row 13 (y 208)
NPC_LOOKS = (0xC0C0C0, 0xE0B040, 0x40A0E0, 0x808080, 0x4040C0, 0xC04040, 0x40C040)
#             body,     head: 6 giver, 7 talker, 8 inert, 9 guard, 10 smith, 11 healer
NPCS = [(160, 6), (288, 7), (416, 9), (544, 10), (672, 11), (816, 8)]   # (x, attackKind)


def put(rows, i, row):
    """Sets rows[i] = row, padding the list with empty rows up to i."""
    while len(rows) <= i:
        rows.append([])
    rows[i] = row


SP_STAGES[7][0] = [[x, NPC_FLOOR, 0, NPC_KIND, NPC_SCRIPT, 0, k, NPC_TABLE] for x, k in NPCS]
put(PERSON_DATA[0][1], NPC_SCRIPT, [[100, 100]])     # idle: one wait step, never left again
for k in range(6, 12):
    if not OTHER_DATA[10][1][k]:                    # rows 7 and 10 are foe action maps (identity)
        put(OTHER_DATA[10][1], k, [k])              # action map / stage-k tile list (see above)
put(OTHER_DATA[5][1], NPC_KIND, [[k - 6] if k >= 6 else [k + 1] for k in range(12)])
#                                                   actionFrames: list k = frame k-6 (the look)
# smallLayouts: frame f = body (clip 1) with head f (clip 2+f), 16 px wide, centred on posX, feet on posY
put(DRAW_ACTOR_DATA[1][1], NPC_KIND, [[NPC_ACT, 1, -8, -24, NPC_ACT, 2 + f, -8, -40] for f in range(6)])
put(OTHER_DATA[4][1], NPC_KIND, [0, 16, 16, 24] + [v for f in range(6) for v in (16 * f, 0, 16, 16)])
put(DRAW_OTHER_DATA[5][1], NPC_TABLE, [20, 40] * 9)   # frameWidths: box w,h for states 0..8
put(DRAW_OTHER_DATA[6][1], NPC_TABLE, [-10, 0] * 9)   # frameMargins: box x-offset
OTHER_DATA[3][1].append([NPC_ACT, 0])                 # enemySheets: load act/3 on stage 0
IMAGES['act/%d' % NPC_ACT] = (96, 40, NPC_LOOKS)      # heads = top-row tiles 0-5, body below
# Npc.paintOverlay: spriteImages 66/67 = t66/t67, three 29x29 cells (talk / quest marks); loadTiles
# loads them from byteGridA[0], after the player's action map 0..57 (actions 58/59 do not exist).
BYTE_GRID_A[0] += [66, 67]
IMAGES.update({'t66': (87, 29, FX), 't67': (87, 29, HUD)})
# Stage 0 only finishes loading (loadGame stops at the first missing file) with these; skip any the
# stage-0 map work already adds: loadTiles t<id> for byteGridA[0] and [6..11], loadPostLoad(0)
# armLevel/* (not 1,2,3,7,13,15) and smallgame/0-7 (SLOT_SIZES below).
IMAGES.update({'t%d' % i: (16, 16, TILE) for i in BYTE_GRID_A[0] + [j for k in range(6, 12) for j in OTHER_DATA[10][1][k] if j >= 0]
               if 't%d' % i not in IMAGES})
IMAGES.update({'armLevel/%d' % i: (16, 16, HUD) for i in (0, 4, 6, 8, 9, 11, 12, 14)})

# StringData section 0 = GameCanvas.stringTable (dialog). Indices used: MissionManager.taskTable
# columns 0 (offer), 2 (running), 4 (completion), 1-based, so task 0 -> 0, 2, 102; task 1 -> 4, 4,
# 103; task 2 -> 5; Npc kind 9 -> 3 and len-4, kind 10 -> 6 and len-3, kind 7 -> len-1, the healer
# (GameCanvas, on isBusy) -> len-2; Player2 labelFor(115); MissionManager labelFor(139 + task) for
# tasks 3..16 -> up to 155. So 160 entries: len-4 = 156 follows 155. Section limit 1043 bytes.
DIALOG = {
    0: 'Slay the beast in the east!',   # task 0 offered (quest giver)
    2: 'The beast still lives.',        # task 0 running
    3: 'It fled. Tell the elder.',      # task-0 NPC while task 0 runs (this talk ends task 0)
    4: 'See the healer.',               # task 1 offered / running (the healer's talk ends it)
    5: 'Visit the smith.',              # task 2 offered / running
    6: 'Glad you came.',                # task-2 NPC while task 2 runs (this talk ends task 2)
    10: 'Welcome!',                     # intro script (INTRO), free: no task column names 11 or 12
    11: 'Go east to the town.',         # intro script
    102: 'Well done!',                  # task 0 completion (only shown if task 0 stays current)
    156: 'The road is safe.',           # len-4: task-0 NPC after task 0
    157: 'Come again.',                 # len-3: task-2 NPC after task 2 ended
    158: 'You are healed.',             # len-2: healer (GameCanvas shows it when isBusy is set)
    159: 'Nice day today.',             # len-1: talker
}
STRING_SECTIONS[0] = [DIALOG.get(i, '#%d' % i) for i in range(160)]


# ---------------------------------------------------------------------------
# World map, slot machine, intro. loadSceneImages(18) loads worldmap/<i> and worldmap/w<i> for every
# slot of worldMapImages[1] and worldMapMarkImages[2] (0 mark, 1 selected mark).
IMAGES.update({'worldmap/0': (320, 240, 0x284828), 'worldmap/w0': (16, 16, 0x808080), 'worldmap/w1': (16, 16, 0xFFE000)})
# The slot machine: GameCanvas opens SmallGame on fire while the player touches an NPC of attackKind
# 14 (no Npc trigger of its own). byteGridA[14] = [14] as for rows 6..11: actionFrames[NPC_KIND] list
# 14 = frame 6, a seventh head (act/3 tile 6); stage 14's tile list asks for t14.
SLOT_KIND = 14
SP_STAGES[7][0].append([864, NPC_FLOOR, 0, NPC_KIND, NPC_SCRIPT, 0, SLOT_KIND, NPC_TABLE])
put(OTHER_DATA[10][1], SLOT_KIND, [SLOT_KIND])
put(OTHER_DATA[5][1][NPC_KIND], SLOT_KIND, [6])
DRAW_ACTOR_DATA[1][1][NPC_KIND].append([NPC_ACT, 1, -8, -24, NPC_ACT, 8, -8, -40])
OTHER_DATA[4][1][NPC_KIND] += [96, 0, 16, 16]
IMAGES['act/%d' % NPC_ACT] = (112, 40, NPC_LOOKS + (0xFFE000,))
# SmallGame.images (smallgame/<i>): 0 six 28x32 reel symbols, 1 title half (drawn twice, the second
# mirrored), 2 five 4x32 reel marks (x 98+44i, y 76: the gap left of each reel), 3 six 16x16
# ticket frames, 4 result panel half (drawn twice), 5 result box, 6 payout-row highlight, 7 ticket
# icon. It also draws spriteImages[75] (t75, the ticket label: loadTiles(0) loads it from
# byteGridA[0]), bannerImages[2] (statusBar/2 digits) and dialogImages2[0] (tip/0). Tickets are
# property 16: goods type 15 (stage 1) adds one.
SLOT_SIZES = [(168, 32), (96, 24), (20, 32), (96, 16), (124, 180), (160, 40), (120, 20), (16, 16)]
IMAGES.update({'smallgame/%d' % i: wh + (MENU,) for i, wh in enumerate(SLOT_SIZES)})
BYTE_GRID_A[0] += [75]
IMAGES.update({'t75': (32, 24, HUD), 't%d' % SLOT_KIND: (16, 16, TILE)})
# The intro: personScripts[21], the player's script on a new game (resetGame runs it in phase 16,
# the player in control). 100 wait, negative = dialog message -(n+1) (closed by fire), 108 wait for
# a key (54 '6' or right, 50 '2' or up, -5 fire; the prompt is promptStrings[4] + the key's name):
# the player walks, jumps and attacks himself. Its end loads stage 0 (Player2.onFrameEnd case 21).
INTRO = [[100, 5], [-11], [108, 54], [108, 50], [100, 10], [108, -5], [100, 10], [-12]]
put(PERSON_DATA[0][1], 21, INTRO)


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
# 0,-1,-2 block sideways; 2,-2,5,-5 floors; 5/-5 drop-through; 1 air. Attributes (one
# byte per cell) = background tile + 1 drawn for the cell (0 none): TILE_OF, ladders 4.
# ---------------------------------------------------------------------------
AIR, FLOOR, SOLID, BLOCK, DROP = 1, 2, 0, -2, 5
TILE_OF = {SOLID: 1, -1: 1, BLOCK: 1, FLOOR: 2, DROP: 3, -DROP: 3}


def flat_map(w=40, h=15, floor_row=13):
    """Air, a floor row, solid ground below it and solid side columns."""
    return [[SOLID if c in (0, w - 1) or r > floor_row else FLOOR if r == floor_row else AIR
             for c in range(w)] for r in range(h)]


def stage21():
    """60x15 (one screen high): floor on row 13 (y 208), walls on columns 0 and 59, a 4x2
    solid block (columns 8-11, 32 px high), a drop-through ledge on row 9 (columns 14-21, 64 px up,
    one jump), an upper drop-through ledge on row 5 (columns 31-40, 128 px up) reached by the
    ladder on column 30 (LADDER_XYWH: the range of the player's head, so the feet run from
    y 80 to 208), open floor on columns 41-58."""
    rows = flat_map(60)
    for r, c0, c1, code in ((11, 8, 11, BLOCK), (12, 8, 11, BLOCK), (9, 14, 21, DROP), (5, 31, 40, DROP)):
        rows[r][c0:c1 + 1] = [code] * (c1 - c0 + 1)
    return rows


def stage1():
    """80x15 like stage21: exit zone on columns 1-2 (EXITS), the switch on column 20 (SP_STAGES),
    the lift on columns 29-31 (32 px above the floor at rest: lower, the floor snap under the feet
    would pull a rider off) up to a drop-through ledge on row 5 (columns 32-45, 128 px up, out of
    jump reach), spikes on columns 55-60 under the swinging platform, a pit on columns 66-68 (a fall
    out of the map costs a life), open floor to column 78."""
    rows = flat_map(80)
    rows[5][32:46] = [DROP] * 14
    for r in (13, 14):
        rows[r][66:69] = [AIR] * 3
    return rows


MAPS = {21: stage21(), 0: flat_map(60), 1: stage1()}   # {stage: rows of cells}
LADDERS = {21: [LADDER_XYWH], 1: [(736,) + LADDER_XYWH[1:]]}   # {stage: ladder objects x,y,w,h}
# Exit zones {stage: [(col, row, width, height) in tiles, (target stage (-1 = world map), entry))]}:
# mapTriggers = 4 u8 per zone, mapLinks = 2 s8 per zone. A player arriving through entry e (a new
# game and the world map use entry 0) stands at the bottom centre of zone e, on the floor (row 13).
# Zones are full height (rows 0-12), so a jump does not leave the zone and re-arm it.
LEFT, RIGHT = (1, 0, 2, 13), (57, 0, 2, 13)
EXITS = {21: [(LEFT, (-1, 0)), (RIGHT, (0, 0))],
         0: [(LEFT, (-1, 0)), (RIGHT, (1, 0))],
         1: [(LEFT, (0, 1))]}


def map_file(rows, links=b'', triggers=b'', ladders=()):
    w, h = len(rows[0]), len(rows)
    cells = bytes(c & 0xFF for r in rows for c in r)
    attrs = bytearray(TILE_OF.get(c, 0) for r in rows for c in r)
    for x, y, lw, lh in ladders:                # feet range y+H .. y+lh+H (H = body height)
        for r in range((y + BODY_WH[1]) // 16, (y + lh + BODY_WH[1]) // 16):
            attrs[r * w + x // 16] = 4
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
    (1, 'Unlock special skills.', ' Press Send to go on.',
     'Send one message to unlock both special skills. They stay unlocked in every saved game.',
     'Sending failed. Check your signal and try again.'),
    (2, 'Revive here.', ' Press Send to go on.',
     'Send two messages to revive on the spot with full health. Otherwise the game is over.',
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
    out.update({'data/newbig%d.bin' % s: map_file(rows, bytes(v & 0xFF for z in EXITS.get(s, ()) for v in z[1]),
                                                  bytes(v for z in EXITS.get(s, ()) for v in z[0]), LADDERS.get(s, ()))
                for s, rows in MAPS.items()})
    return out


def main():
    assert len(OTHER_DATA) == 15 and len(DRAW_ACTOR_DATA) == 8 and len(DRAW_OTHER_DATA) == 12
    assert len(PERSON_DATA) == 6 and len(SP_DATA) == 20 and len(TRACK_INFOR) == 3
    assert len(STAGE_BACKS) == len(BYTE_GRID_A) == NSTAGES and len(COS40) == 40
    assert all(len(HITS[a]) == len(PLAYER_ACTIONS[a]) for a in HITS) and len(PLAYER_PARTS) == NACT
    for name, data in sorted(files().items()):
        path = os.path.join(ROOT, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%6d  res/%s' % (len(data), name))


if __name__ == '__main__':
    main()
