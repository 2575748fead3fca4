#!/usr/bin/env python3
"""Writes placeholder resources for the pipe game into src/main/resources (the jar root).

Art is one flat colour per sheet, sounds are silent, texts are plain English.
Run: python3 tools/genres.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):  # DataOutputStream.writeUTF (texts are BMP, no NUL)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def btxt(name, rows):  # readStrings: short rows; per row short count + UTF strings
    out = struct.pack('>h', len(rows))
    for r in rows:
        out += struct.pack('>h', len(r)) + b''.join(utf(s) for s in r)
    put(name + '.btxt', out)


def table(entries):  # readTable: short n, n+1 unsigned short offsets, payload
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    assert pos < 65536
    return struct.pack('>h%dH' % len(offs), len(entries), *offs) + b''.join(entries)


def png(name, w, h, rgb):  # 8-bit RGB, one flat colour
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' + bytes(rgb) * w) * h
    put(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def cor(name, sizes, rgb):
    """.cor: 6 bytes a frame (dx, dy, w, h, srcx-128, srcy-128); every frame reads the sheet at 0,0."""
    put(name + '.cor', b''.join(struct.pack('>bbbbbb', 0, 0, w, h, -128, -128) for w, h in sizes))
    png(name, max(w for w, h in sizes), max(h for w, h in sizes), rgb)


def midi(name):  # format 0, one track: a one-beat delta then end of track
    trk = b'\x60\xff\x2f\x00'
    put(name + '.MID', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk)


# ---- pipes: directions 0 up, 1 down, 2 right, 3 left; d ^ 1 is the opposite side ----
# Piece k (tile 8 + k, and 24 + k in the tray): open sides, or (from, to) for one-way pieces.
PIECES = [(0, 1), (2, 3), (0, 2), (2, 1), (1, 3), (3, 0), 'x', None,
          ('>', 1, 0), ('>', 0, 1), ('>', 3, 2), ('>', 2, 3), (0, 1), (2, 3), (0, 1), (2, 3)]
# agua frame and "natural" flow side for each piece (see frames below)
VF, HF = (0, 0), (1, 3)
PFRAME = [VF, HF, (2, 0), (3, 2), (4, 1), (5, 3), VF, VF, VF, VF, HF, HF, VF, HF, VF, HF]


def exits_byte(ex):  # 2-bit exit per entry side; exit == entry means blocked
    return sum(e << (2 * s) for s, e in enumerate(ex))


def pipes_logic():
    logic, frm = [], []
    for t in range(40):
        ex = [0, 1, 2, 3]
        if t < 4:  # start pieces take no flow
            f = (6 + t, t ^ 1)
        elif t < 8:  # exit piece open on side t & 3
            ex[t & 3] = (t & 3) ^ 1
            f = (6 + (t & 3), (t & 3) ^ 1)
        else:
            k = (t - 8) % 16
            p = PIECES[k]
            if p == 'x':
                ex = [1, 0, 3, 2]
            elif p and p[0] == '>':
                ex[p[1]] = p[2]
            elif p:
                ex[p[0]], ex[p[1]] = p[1], p[0]
            f = PFRAME[k]
        logic.append(exits_byte(ex))
        frm.append(f[1] << 4 | f[0])
    put('pipesLogic.bin', bytes(logic + frm))


def arm(s, x, y):  # distance from side s's edge if (x, y) lies in that arm of the channel, else None
    if s == 0 and 6 <= x <= 9 and y <= 9:
        return y
    if s == 1 and 6 <= x <= 9 and y >= 6:
        return 15 - y
    if s == 2 and 6 <= y <= 9 and x >= 6:
        return 15 - x
    if s == 3 and 6 <= y <= 9 and x <= 9:
        return x
    return None


def agua_frame(a, b):  # 16x16 indices: 0 clear, 1..15 along the flow from side a to side b (b None: stub)
    px = []
    for y in range(16):
        for x in range(16):
            da, db = arm(a, x, y), (arm(b, x, y) if b is not None else None)
            if b is None:
                t = None if da is None else (9 - da) * 15 // 10
            elif da is not None:
                t = da * 15 // 26
            elif db is not None:
                t = (25 - db) * 15 // 26
            else:
                t = None
            px.append(0 if t is None else 1 + min(14, t))
    return bytes(px)


def agua():
    shapes = [(0, 1), (3, 2), (0, 2), (2, 1), (1, 3), (3, 0)] + [(s, None) for s in range(4)]
    n = len(shapes)
    recs, data = b'', b''
    for a, b in shapes:
        recs += struct.pack('>bbbbH', 0, 0, 16, 16, n * 6 + len(data))
        data += b'\x05' + struct.pack('>H', 256) + agua_frame(a, b)  # format 5: 8-bit indexed
    frames = recs + data + struct.pack('>H', n)

    def pal(r, g, b):
        out = [0]
        for i in range(15):
            k = 60 + abs(7 - i) * 20
            out.append(0xff000000 | (r * k // 255) << 16 | (g * k // 255) << 8 | (b * k // 255))
        return struct.pack('>16I', *out)
    put('agua.spr', table([frames, pal(80, 160, 255), pal(80, 160, 255), pal(80, 255, 255), pal(120, 255, 80)]))


# ---- levels: 6x8 board; a serpentine path from the start to an exit ----
COLS, ROWS = 6, 8


def side(a, b):  # b is a step from a; a step of more than one cell goes over a wrapping edge
    dc, dr = (b[0] - a[0] + 1) % COLS - 1, (b[1] - a[1] + 1) % ROWS - 1
    return {(0, -1): 0, (0, 1): 1, (1, 0): 2, (-1, 0): 3}[(dc, dr)]


TRAY = {frozenset(p): 24 + k for k, p in enumerate(PIECES[:6])}

# Classic levels 2-4 play the rules the snake never does: the path crosses itself at (1, 2) (a
# crossing filled twice), leaves row 2 on the left and comes back on the right (a wrapping row)
# onto the bonus cell holding a one-way pipe, then a slow pipe; the bomb lies off the path.
LOOP = ([(1, 0), (1, 1), (1, 2), (1, 3), (2, 3), (2, 2), (1, 2), (0, 2), (5, 2), (4, 2), (3, 2)]
        + [(3, r) for r in range(3, 8)] + [(4, 7), (5, 7), (5, 6), (5, 5), (5, 4), (5, 3)])
BONUS, SLOW, BOMB = 8, 9, (0, 6)  # path indices of the bonus cell and the slow pipe; bomb cell


def level(lv, rules=False):
    need = 10 + lv // 4 + lv % 4  # pipeLimit in startLevel
    snake = [(c if r % 2 == 0 else COLS - 1 - c, r) for r in range(ROWS) for c in range(COLS)]
    path = (LOOP if rules else snake)[:need + 4]  # start, need + 2 pipes filled, exit
    marks = [BOMB, path[BONUS]] if rules else []
    if lv & 1:
        path, marks = ([(COLS - 1 - c, r) for c, r in p] for p in (path, marks))
    if lv & 2:
        path, marks = ([(c, ROWS - 1 - r) for c, r in p] for p in (path, marks))
    tiles = [31] * (COLS * ROWS)
    (c, r), (ec, er) = path[0], path[-1]
    tiles[r * COLS + c] = side(path[0], path[1])
    tiles[er * COLS + ec] = 4 + side(path[-1], path[-2])
    for (c, r), m in zip(marks, (52, 53)):
        tiles[r * COLS + c] = m
    wraps = [bytearray(COLS), bytearray(ROWS)]  # chunk 1: columns wrap top-bottom, chunk 2: rows left-right
    for a, b in zip(path, path[1:]):
        if abs(b[0] - a[0]) > 1:
            wraps[1][a[1]] = 1
        if abs(b[1] - a[1]) > 1:
            wraps[0][a[0]] = 1
    pipes = []
    for i in range(1, len(path) - 1):
        a, b = side(path[i], path[i - 1]), side(path[i], path[i + 1])
        if path[i] in path[1:i]:
            continue  # second pass through the crossing
        if path.count(path[i]) > 1:
            pipes.append(30)
        elif rules and i == BONUS:
            pipes.append(32 + (a ^ 1))  # one-way, in the flow's direction
        elif rules and i == SLOW:
            pipes.append(36 + (a >> 1))
        else:
            pipes.append(TRAY[frozenset((a, b))])
    head = bytes([COLS, ROWS, need, max(20, 60 - lv // 2)])
    return [head] + [bytes(w) for w in wraps] + [bytes(tiles), bytes(pipes + [24, 25, 30, 26])]


def levels():
    e = []
    for mode, count in ((3, 36), (1, 20), (0, 20)):  # mode 3 at 0, mode 1 at 180, mode 0 at 280
        for lv in range(1, count + 1):
            e += level(lv, mode == 0 and 2 <= lv <= 4)
    put('lv', table(e))


# ---- texts ----
KEYS = [''] * 24
for i, s in {1: 'Back', 2: 'Select', 3: 'Back', 4: 'Continue', 5: 'Cancel', 6: 'Yes', 7: 'No', 10: 'More',
             14: 'OK', 15: 'Menu', 17: 'Select', 19: 'Retry', 21: 'Faster'}.items():
    KEYS[i] = s

TEXTOS = {
    0: ['Play'], 2: ['Continue'], 3: ['Sound: Off', 'Sound: On'], 5: ['Vibration: Off', 'Vibration: On'],
    7: ['Game Over'], 8: ['Help'], 9: ['How to Play'], 10: ['Restart'], 11: ['Quit'], 12: ['Exit'],
    13: ['Loading...'], 14: ['Pipes', 'Version 1.0', ' ', 'A pipe puzzle game.'], 15: ['Are you sure?'],
    16: KEYS, 17: ['Options'], 18: ['Start from level 1'], 20: ['ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'],
    21: ['Delete'], 22: ['Done'], 25: ['Enable sound?'], 27: ['Enter your name'], 29: ['More Games'],
    31: ['Classic', 'Puzzle', 'Endless', 'Challenge'], 32: ['Controls', 'Pipes', 'Modes', 'Awards'],
    33: ['Award'], 34: ['Paused. Press a key.'], 43: ['Name'], 47: ['PIP', 'BOB', 'ANN'],
    48: ['Level'], 50: ['Code'], 51: ['Enter code'],
    52: ['PIPE', 'FLOW', 'DRIP', 'TUBE', 'TANK', 'PUMP', 'SINK', 'WELL'], 53: ['High Scores'],
    55: ['New Award!'], 56: ['No stars this time.', 'Well done!', 'Great!', 'Perfect!'],
    57: ['You won a new award!', 'You won', 'new awards!'],
    58: ['Bronze Plumber', 'Silver Plumber', 'Gold Plumber'],
    59: ['Bronze Puzzler', 'Silver Puzzler', 'Gold Puzzler'],
    60: ['Level Complete'], 61: ['Score'], 62: ['Reset Progress'], 63: ['All level scores will be lost.'],
    64: ['Progress has been reset.'], 65: ['Total'],
    66: ['Finish Classic level 5 to unlock Puzzle.', 'Finish Classic level 10 to unlock Endless.',
         'Finish Classic level 15 to unlock Challenge.', 'This mode is locked.'],
    67: ['Score 30000 in Classic.', 'Score 40000 in Classic.', 'Score 60000 in Classic.',
         'Score 50000 in Puzzle.', 'Score 60000 in Puzzle.', 'Score 80000 in Puzzle.'],
    68: ['Puzzle mode unlocked!', 'Endless mode unlocked!', 'Challenge mode unlocked!'],
    69: ['Your code for the next levels:'], 70: ['Unknown code.'],
}

HELP = [
    ['Build a pipeline from the start piece before the water comes.',
     'Fill enough pipes to finish the level. If there is an exit, the water must reach it.'],
    ['Move the cursor with the arrow keys.', 'Press 5 or fire to place the next pipe from the tray.',
     'Use the soft key to make the water flow faster.'],
    ['Straight and corner pipes carry the water.', 'Crossings can be filled twice for a bonus.',
     'Replacing a pipe costs points.'],
    ['Classic: 20 levels.', 'Puzzle: a fixed set of pipes.', 'Endless: random boards.',
     'Challenge: 36 levels with codes.'],
] + [['Reach a total score of %d in %s mode.' % (s, m)]
     for m, ss in (('Classic', (30000, 40000, 60000)), ('Puzzle', (50000, 60000, 80000))) for s in ss]

HISTORY = [['The town pipes are old and leaking.', 'The plumber sets to work.'],
           ['The factory needs water.', 'Longer pipes this time.'],
           ['Down in the sewers the water runs fast.'],
           ['The city fountain is dry.', 'One last job.'],
           ['All the pipes are fixed.', 'Well done, plumber!'],
           ['The job is done, but there is room for a better score.']]


def texts():
    btxt('Textos', [TEXTOS.get(i, ['']) for i in range(71)])
    btxt('ls0', [['i', '1500', 'i1', '0'], ['t', '1500', '0', '0']])
    btxt('legal', [['Pipes', 'Placeholder resources.']])
    btxt('help', HELP)
    btxt('history', HISTORY)
    btxt('tutorial', [['1', '6', '11', '16'],
                      ['Place pipes from the tray to lead the water from the start piece.'],
                      ['Crossings let the water pass twice.'],
                      ['The water flows faster now. Plan ahead.'],
                      ['Last stage. Good luck!']])
    btxt('puzzle', [['Puzzle mode: the tray holds a fixed set of pipes.'],
                    ['A replaced pipe goes back to the tray.']])
    btxt('mg', [['Find more games on your operator portal.'], ['More games coming soon.'], ['More']])
    btxt('xx_lang', [['English', 'Select', 'EN']])


# ---- sprites and images ----
def sprites():
    fi = [(8, 8)] * 48
    for i in (13, 14, 15):
        fi[i] = (8, 20)  # item bar tiles
    for i in (25, 26, 27, 28):
        fi[i] = (12, 12)  # award marks
    fi[8] = (8, 12)
    cor('formItems', fi, (40, 90, 160))
    cor('font', [(7, 12)] * 224, (255, 255, 255))  # chars 32..255
    cor('fontSoftkey', [(4, 5)] * 224, (230, 230, 120))
    cor('fontnum', [(7, 9)] * 10 + [(14, 9), (12, 12), (5, 9)] + [(7, 9)] * 3, (255, 220, 60))
    cor('tubos', [(16, 16)] * 64, (150, 150, 160))
    cor('tubosc', [(16, 16)] * 64, (170, 130, 90))
    bg = [(30, 60, 30), (60, 40, 20), (20, 40, 70), (60, 20, 50), (50, 50, 50), (20, 60, 60), (70, 60, 20)]
    for i, c in enumerate(bg):
        cor('fondo%d' % i, [(16, 16)] * 24, c)
    cor('fondoc', [(16, 16)] * 24, (40, 30, 60))
    cor('ap', [(16, 16)] * 8, (90, 200, 255))
    cor('fontanero', [(24, 32)] * 20, (220, 60, 40))
    cor('levelpipes', [(16, 16)] * 4, (120, 120, 200))
    cor('extras', [(16, 16)] * 32, (250, 140, 0))
    agua()


def images():
    for name, w, h, c in (('loading', 94, 18, (90, 90, 90)), ('mancha', 150, 100, (30, 50, 110)),
                          ('win', 64, 32, (240, 200, 40)), ('caratula', 240, 320, (20, 90, 140)),
                          ('i1', 32, 32, (40, 140, 220))):
        png(name, w, h, c)
    for i in range(6):
        png('st%d' % i, 240, 72, (40 + 30 * i, 80, 160 - 20 * i))
        png('f%d' % i, 16, 16, (20 + 8 * i, 30, 50 - 5 * i))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    pipes_logic()
    levels()
    texts()
    sprites()
    images()
    for n in ('main', 'win', 'ls', 'ex', 'pt', 'db', 'op'):
        midi(n)
