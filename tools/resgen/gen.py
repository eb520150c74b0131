#!/usr/bin/env python3
"""Generates the placeholder resources of the game into src/main/resources.

Usage: python3 gen.py [OUTPUT_DIR]   (default: src/main/resources of this checkout)

Only the Python standard library is used (PNGs are written with zlib + struct).
Every file is written in the byte layout its loader in src/main/java reads; see
README.txt next to this script for the layouts and how to extend them.
All multi-byte numbers are big-endian (java.io.DataInputStream).
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from glyphs import BOLD, GLYPHS, ROWS  # noqa: E402

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "resources")

# ---------------------------------------------------------------- helpers

def s8(v):
    return struct.pack(">b", v)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def utf(s):
    """DataOutputStream.writeUTF: u16 byte length + Java modified UTF-8."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:  # includes U+0000, written as two bytes
            b += bytes([0xC0 | (c >> 6), 0x80 | (c & 0x3F)])
        else:
            b += bytes([0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)])
    assert len(b) < 65536
    return struct.pack(">H", len(b)) + bytes(b)


def png_rgba(width, height, pixels):
    """pixels: list of rows, each a list of (r, g, b, a). Writes an 8-bit RGBA PNG."""
    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF))
    raw = bytearray()
    for row in pixels:
        raw.append(0)  # filter: none
        for (r, g, b, a) in row:
            raw += bytes((r, g, b, a))
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def blank_png(w, h):
    return png_rgba(w, h, [[(0, 0, 0, 0)] * w for _ in range(h)])


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    with open(path, "wb") as f:
        f.write(data)
    print("%-16s %6d bytes" % (name, len(data)))


# ---------------------------------------------------------------- fonts
# Font.readMetrics: s16 count; count x 13-byte record {s16 offset; s16 -; s16 width;
# s16 -; s16 -; s16 -; s8 -}; s16 trailer.  Font.loadFonts reads 4 such blocks in a row
# from /fnt.all, and /Font<i>.png is font i's strip; its height is the line height.
# Font.drawText copies, for each char c, columns [offset[c], offset[c]+width[c]) of the
# strip, all rows, so the advance of a glyph is its strip width (gap column included).
# Glyphs are white on transparent: the code tints by replacing every non-transparent
# pixel with the wanted colour (Font.createTinted), slot 0 being white.

FONTS = [
    # (bold, rows of padding above the glyph cell, total height, advance of ' ')
    (False, 1, 10, 3),   # font 0: small
    (True, 1, 11, 4),    # font 1: bold (panel titles)
    (True, 2, 12, 4),    # font 2: bold, taller line (menus, headings, help)
    (False, 2, 12, 3),   # font 3: body text
]
WHITE = (255, 255, 255, 255)
CLEAR = (0, 0, 0, 0)


def glyph_bitmap(ch, table=GLYPHS):
    rows = table[ch].split("|")
    w = max(len(r) for r in rows)
    rows = [r.ljust(w, ".") for r in rows] + ["." * w] * (ROWS - len(rows))
    assert len(rows) == ROWS, ch
    cols = [x for x in range(w) if any(r[x] == "#" for r in rows)]
    left, right = min(cols), max(cols)
    return [[r[x] == "#" for x in range(left, right + 1)] for r in rows]


def build_font(bold, top, height, space):
    glyphs = {}  # code -> bitmap rows (list of bool lists), width excludes the gap
    for c in range(33, 127):
        bm = glyph_bitmap(chr(c))
        if bold and chr(c) in BOLD:
            bm = glyph_bitmap(chr(c), BOLD)
        elif bold:
            bm = [[(x < len(r) and r[x]) or (x > 0 and r[x - 1]) for x in range(len(r) + 1)]
                  for r in bm]
        glyphs[c] = bm
    offsets = [0] * 256
    widths = [0] * 256
    strip = []  # columns: list of bool per row
    # ' ' first: `space` empty columns
    offsets[32] = 0
    widths[32] = space
    strip += [[False] * ROWS for _ in range(space)]
    for c in range(33, 127):
        bm = glyphs[c]
        offsets[c] = len(strip)
        gw = len(bm[0])
        for x in range(gw):
            strip.append([bm[y][x] for y in range(ROWS)])
        strip.append([False] * ROWS)  # 1-pixel gap to the next character
        widths[c] = gw + 1
    # 0..31 and 127: zero width (drawn as nothing); 128..255: shown as '?'
    for c in range(128, 256):
        offsets[c] = offsets[ord("?")]
        widths[c] = widths[ord("?")]
    sw = len(strip)
    assert top + ROWS <= height
    pixels = []
    for y in range(height):
        gy = y - top
        row = []
        for x in range(sw):
            row.append(WHITE if 0 <= gy < ROWS and strip[x][gy] else CLEAR)
        pixels.append(row)
    metrics = bytearray(s16(256))
    for c in range(256):
        metrics += s16(offsets[c]) + s16(0) + s16(widths[c]) + s16(0) + s16(0) + s16(0) + s8(0)
    metrics += s16(0)
    return bytes(metrics), png_rgba(sw, height, pixels)


def gen_fonts():
    allm = bytearray()
    for i, (bold, top, height, space) in enumerate(FONTS):
        m, p = build_font(bold, top, height, space)
        allm += m
        write("/Font%d.png" % i, p)
    write("/fnt.all", bytes(allm))


# ---------------------------------------------------------------- /utf
# GameEngine.loadStrings: s16 count; count x UTF. String 41's first "1.0.0" is replaced by
# the MIDlet-Version. Strings 50..59 are the multi-tap key maps
# of keys 0..9 (GameEngine.handleDigitKey; it looks the pending char up in upper case,
# so the maps are upper case). Ids formatted by MainCanvas.formatString with literal ids
# carry their %n markers. String 40 (the help text, screen 17) runs over more than one page
# (a page is 256 px of font 3 lines), so its paging can be tried.

STRING_COUNT = 652  # highest literal id in the code is 627; 630.. are the people and the talk,
# 648 to 651 the lessons' texts (LOADING_SCREENS)
KEY_MAPS = {
    50: " 0", 51: ".,?!'-1", 52: "ABC2", 53: "DEF3", 54: "GHI4", 55: "JKL5",
    56: "MNO6", 57: "PQRS7", 58: "TUV8", 59: "WXYZ9",
}
HELP_TEXT = 40
HELP_LINES = 40
FORMATTED = {
    47: "%1",        # showDailyHeader: day number
    169: "%1 %2",    # drawItemInfo: two item stats
    172: "%1/%2",    # drawPercentBar: value out of 100
    177: "%1",       # drawItemInfo: one item stat
    242: "%1 %2",    # describeReward, describeStats: requirement, stat name (met)
    243: "%1 %2",    # describeStats: requirement, stat name (not met)
    304: "%1",       # showDetail: item name
    305: "%1 %2",    # showDetail: name, number
}


def gen_strings():
    out = bytearray(s16(STRING_COUNT))
    for i in range(STRING_COUNT):
        if i in KEY_MAPS:
            s = KEY_MAPS[i]
        elif i == 41:
            s = "#41 1.0.0"
        elif i == HELP_TEXT:
            s = "\n".join("#%d (%d)" % (i, n) for n in range(1, HELP_LINES + 1))
        elif i in FORMATTED:
            s = "#%d %s" % (i, FORMATTED[i])
        else:
            s = "#%d" % i
        out += utf(s)
    write("/utf", bytes(out))


# ---------------------------------------------------------------- sprites and images
# MainCanvas.loadResources(InputStream): exactly 55 sets read by readSpriteDef, then
# /Images.bin: s16 N; N x {UTF name; s32 size}. Entry i is the sheet of set i.
# readSpriteDef: s16 F; F x {s16 srcX, srcY, w, h, anchorX, anchorY; s8 flip};
#                s16 C; C x {s16 w, h, anchorX, anchorY; s16 P; s8 -; s8 -;
#                            P x {s16 dx, dy; s8 frame}}

SETS = 55
LEVEL_SET = 54            # sprite set holding the levels' background tiles (0 grass, 1 floor)
ARROW_SET = 3             # the left/right arrows of screen 0's rows (GameEngine.drawToggle)
HUMAN_SET = 29            # the figure's parts, recoloured by palettes (see human_sheet)
HUD_SET = 21              # the HUD's and the organizer's icons (sprite ids 21 << 8 | frame)
TILE = 16                 # level cell size and tile frame size
BLANK = "/blank.png"
TILE_SHEET = "/tile16.png"


def frame(srcx, srcy, w, h, ax, ay, flip=0):
    return s16(srcx) + s16(srcy) + s16(w) + s16(h) + s16(ax) + s16(ay) + s8(flip)


# The world's actors (GameEngine.loadTables/loadTile): plain coloured shapes, one sheet per
# set, frames side by side, each anchored at the middle of its bottom edge (where it stands).
# set: (sheet name, [(w, h, colour)] per frame)
ACTOR_SETS = {
    40: ("/player.png", [(12, 20, (40, 80, 220)), (12, 20, (70, 110, 250))]),  # player: stand, step
    41: ("/objects.png", [(16, 28, (140, 90, 40)),     # 0 door
                          (28, 16, (230, 230, 230)),   # 1 bed
                          (12, 12, (200, 60, 60)),     # 2 seat
                          (32, 14, (120, 120, 130))]), # 3 counter
    42: ("/person.png", [(12, 20, (230, 150, 40))]),   # a person
    43: ("/talk.png", [(14, 14, (120, 120, 160)), (14, 14, (250, 220, 90))]),  # a talk action's icon: dim, lit
}


def shape_sheet(frames):
    """The frames side by side on one transparent sheet, each a filled box with a dark edge."""
    width = sum(w for (w, h, c) in frames)
    height = max(h for (w, h, c) in frames)
    rows = [[CLEAR] * width for _ in range(height)]
    x0 = 0
    for (w, h, (r, g, b)) in frames:
        for y in range(height - h, height):
            for x in range(x0, x0 + w):
                edge = x in (x0, x0 + w - 1) or y in (height - h, height - 1)
                rows[y][x] = (r // 2, g // 2, b // 2, 255) if edge else (r, g, b, 255)
        x0 += w
    return png_rgba(width, height, rows)


FLOOR_TILE = 1

# Matching five (GameEngine.paintOverview): the figure and the options of its five parts, drawn at
# one point, each frame anchored so that the parts sit on the figure.
# (w, h, colour, anchorX, anchorY) per frame
MATCH_SET = 48
MATCH_SHEET = "/match.png"
MATCH_FRAMES = [
    (24, 64, (230, 190, 150), 12, 32), (24, 64, (240, 205, 175), 12, 32),       # 0, 1 figure
    (24, 10, (110, 70, 30), 12, 35), (24, 10, (30, 30, 30), 12, 35),
    (24, 10, (240, 210, 90), 12, 35),                                           # 2-4 hair
    (28, 24, (200, 40, 40), 14, 22), (28, 24, (40, 80, 200), 14, 22),
    (28, 24, (40, 160, 60), 14, 22),                                            # 5-7 top
    (24, 28, (30, 40, 90), 12, -2), (24, 28, (130, 130, 130), 12, -2),
    (24, 28, (190, 170, 110), 12, -2),                                          # 8-10 bottom
    (16, 6, (200, 40, 40), 8, 41), (16, 6, (40, 80, 200), 8, 41),              # 11, 12 hat
    (26, 5, (20, 20, 20), 13, -27), (26, 5, (250, 250, 250), 13, -27),         # 13, 14 shoes
]


def match_sheet():
    png = shape_sheet([(w, h, c) for (w, h, c, ax, ay) in MATCH_FRAMES])
    height = max(h for (w, h, c, ax, ay) in MATCH_FRAMES)
    frames, x0 = [], 0
    for (w, h, c, ax, ay) in MATCH_FRAMES:
        frames.append(frame(x0, height - h, w, h, ax, ay))
        x0 += w
    return png, frames


def tile_png():
    """The levels' ground tiles side by side, each with a darker line on its top and left edges:
    grass (frame 0, the world) and a wooden floor (frame FLOOR_TILE, a building's scene)."""
    tiles = [((60, 120, 50), (90, 160, 70)), ((120, 80, 40), (170, 120, 70))]
    return png_rgba(TILE * len(tiles), TILE, [[tiles[x // TILE][1] + (255,) if x % TILE and y
                                               else tiles[x // TILE][0] + (255,)
                                               for x in range(TILE * len(tiles))] for y in range(TILE)])


# Set 21's visible frames (the others are blank): 28 the organizer's icon on the left soft key
# and 60 the mark that blinks over it (GameEngine.paintStatus, drawn from their top left corner);
# 8, 12, 31 and 41 the event kinds 4, 1, 3 and 2 of the organizer's appointment rows
# (TimelineEvent.getIconSprite, drawn from their middle).
HUD_SHEET = "/hud.png"
HUD_FRAMES = {28: (16, 10, (240, 240, 200), 0), 60: (16, 10, (230, 60, 60), 0),
              8: (10, 10, (60, 160, 230), 1), 12: (10, 10, (230, 180, 40), 1),
              31: (10, 10, (60, 200, 90), 1), 41: (10, 10, (200, 90, 200), 1)}


# The activities' key icons (set 0, frames 0 to 4: up, down, left, right, fire; Actor.drawLabel,
# GameEngine.keyForTurn) and the beam's gauge (set 32: frame 0 the bar, from its left end, frame 1
# the mark; Actor.drawSpeedGauge), as boxes of their own sheets.
KEY_SETS = {0: ("/keys.png", {0: (10, 10, (240, 240, 240), 1), 1: (10, 10, (160, 160, 160), 1),
                              2: (10, 10, (90, 200, 250), 1), 3: (10, 10, (250, 150, 60), 1),
                              4: (10, 10, (250, 230, 60), 1)}),
            32: ("/gauge.png", {0: (39, 4, (250, 250, 250), 0), 1: (4, 12, (220, 40, 40), 1)})}


def hud_sheet(table=HUD_FRAMES):
    """A clear pixel for the blank frames, then the visible frames side by side."""
    keys = sorted(table)
    shapes = [(w, h, c) for (w, h, c, middle) in (table[k] for k in keys)]
    frames, x0 = [frame(0, 0, 1, 1, 0, 0)] * (max(keys) + 1), 1
    for k in keys:
        (w, h, c, middle) = table[k]
        frames[k] = frame(x0, 0, w, h, w // 2 * middle, h // 2 * middle)
        x0 += w
    width = x0
    height = max(h for (w, h, c) in shapes)
    rows = [[CLEAR] * width for _ in range(height)]
    x0 = 1
    for (w, h, (r, g, b)) in shapes:
        for y in range(h):
            for x in range(x0, x0 + w):
                edge = x in (x0, x0 + w - 1) or y in (0, h - 1)
                rows[y][x] = (r // 2, g // 2, b // 2, 255) if edge else (r, g, b, 255)
        x0 += w
    return png_rgba(width, height, rows), frames


def gen_sprites():
    blank = blank_png(1, 1)
    sheet = tile_png()
    write(BLANK, blank)
    write(TILE_SHEET, sheet)
    arrows, arrow_frames = arrow_sheet()
    write(ARROW_SHEET, arrows)
    human, human_frames = human_sheet()
    write(HUMAN_SHEET, human)
    hud, hud_frames = hud_sheet()
    write(HUD_SHEET, hud)
    defs = bytearray()
    names = bytearray(s16(SETS))
    for i in range(SETS):
        if i == LEVEL_SET:
            frames = [frame(0, 0, TILE, TILE, 0, 0), frame(TILE, 0, TILE, TILE, 0, 0)]
            name, size = TILE_SHEET, len(sheet)
        elif i in ACTOR_SETS:
            name, shapes = ACTOR_SETS[i]
            png = shape_sheet(shapes)
            write(name, png)
            height = max(h for (w, h, c) in shapes)
            frames, x0 = [], 0
            for (w, h, c) in shapes:
                frames.append(frame(x0, height - h, w, h, w // 2, h - 1))
                x0 += w
            size = len(png)
        elif i == ARROW_SET:
            frames, name, size = arrow_frames, ARROW_SHEET, len(arrows)
        elif i == HUMAN_SET:
            frames, name, size = human_frames, HUMAN_SHEET, len(human)
        elif i == HUD_SET:
            frames, name, size = hud_frames, HUD_SHEET, len(hud)
        elif i in KEY_SETS:
            png, frames = hud_sheet(KEY_SETS[i][1])
            name, size = KEY_SETS[i][0], len(png)
            write(name, png)
        elif i == MATCH_SET:
            png, frames = match_sheet()
            write(MATCH_SHEET, png)
            name, size = MATCH_SHEET, len(png)
        else:
            frames = [frame(0, 0, 1, 1, 0, 0)]
            name, size = BLANK, len(blank)
        defs += s16(len(frames)) + b"".join(frames) + s16(0)  # no composite frames
        names += utf(name) + s32(size)
    write("/Sprites.bin", bytes(defs))
    write("/Images.bin", bytes(names))


# ---------------------------------------------------------------- palettes
# MainCanvas.loadPalettes: s16 P; P x {s32 byteLen; byteLen/3 x {u8 r, g, b}}.
# GameEngine.buildImages draws with palette 43 or 44, so there are 45. A palette replaces the
# BMP's own colours index for index: 0 = the colour key (magenta), 1 = fill, 2 = outline.
# Palettes 1..14 are the colours of the figure's parts (the "colour" of a look choice is its
# palette number, see gen_looks); the rest are white.

PALETTES = 45
PART_COLOURS = {
    1: (250, 215, 180), 2: (215, 165, 115), 3: (140, 95, 60),                     # skin
    4: (45, 40, 35), 5: (115, 70, 40), 6: (235, 205, 95), 7: (185, 65, 35),       # hair
    8: (240, 240, 240), 9: (205, 45, 45), 10: (60, 160, 70), 11: (55, 95, 205),   # tops
    12: (45, 65, 125), 13: (35, 35, 35), 14: (185, 165, 115),                     # bottoms
}


def gen_palettes():
    out = bytearray(s16(PALETTES))
    for i in range(PALETTES):
        fill = PART_COLOURS.get(i, (255, 255, 255))
        line = tuple(c * 3 // 5 for c in fill)
        colours = [(255, 0, 255), fill, line]
        out += s32(3 * len(colours))
        for c in colours:
            out += bytes(c)
    write("/Palettes.bin", bytes(out))


# ---------------------------------------------------------------- the figure (screen 0)
# The character screen composes its figure from one part per choice group (body, hair, top,
# bottom): GameEngine.computeTileColor takes, for each look value (colour << 16 | style), the
# sprite that the human clip of the style holds at layer 0, row 0, column 0, and draws it with
# the palette of the colour. The parts are frames of HUMAN_SET, an 8-bit BMP (palettes only
# recolour BMP sets drawn into a PixelSurface) whose pixels are 0 = key, 1 = fill, 2 = outline.
# Every part is anchored at the figure's feet, so the parts line up when drawn at one point.

def _ellipse(cx, cy, rx, ry, y0=-999, y1=999):
    return {(x, y) for x in range(cx - rx, cx + rx + 1) for y in range(cy - ry, cy + ry + 1)
            if ((x - cx) / (rx + .5)) ** 2 + ((y - cy) / (ry + .5)) ** 2 <= 1 and y0 <= y <= y1}


def _rect(x0, y0, x1, y1):
    return {(x, y) for x in range(x0, x1 + 1) for y in range(y0, y1 + 1)}


def _trapezoid(y0, y1, half0, half1):
    out = set()
    for y in range(y0, y1 + 1):
        h = half0 + (half1 - half0) * (y - y0) // max(1, y1 - y0)
        out |= {(x, y) for x in range(-h, h)}
    return out


HEAD = _ellipse(0, -79, 6, 7)
PARTS = [  # frame number = position in this list
    HEAD | _rect(-2, -72, 1, -69) | _rect(-8, -69, 7, -42) | _rect(-11, -68, -9, -44)
    | _rect(8, -68, 10, -44) | _rect(-7, -42, -2, -1) | _rect(1, -42, 6, -1),          # 0 body
    HEAD | _rect(-2, -72, 1, -69) | _trapezoid(-69, -42, 6, 8) | _rect(-10, -67, -8, -45)
    | _rect(7, -67, 9, -45) | _rect(-6, -42, -2, -1) | _rect(1, -42, 5, -1),           # 1 body
    _ellipse(0, -80, 7, 7, y1=-80),                                                    # 2 short
    _ellipse(0, -80, 7, 7, y1=-80) | {(x, y) for x in range(-6, 7, 3)
                                      for y in range(-91, -86)},                        # 3 spiky
    _ellipse(0, -80, 7, 7, y1=-80) | _rect(-8, -80, -6, -64) | _rect(5, -80, 7, -64),  # 4 long
    _rect(-8, -69, 7, -42) | _rect(-11, -69, 10, -62),                                 # 5 t-shirt
    _rect(-8, -69, 7, -42) | _rect(-11, -69, -9, -44) | _rect(8, -69, 10, -44),        # 6 sleeves
    _trapezoid(-69, -44, 6, 8) | _rect(-10, -68, 9, -62),                               # 7 blouse
    _rect(-7, -43, 6, -3),                                                             # 8 trousers
    _trapezoid(-43, -26, 7, 12),                                                       # 9 skirt
    _rect(-7, -43, 6, -30),                                                            # 10 shorts
]
HUMAN_SHEET = "/human.bmp"
HUMAN_KEY, HUMAN_FILL, HUMAN_LINE = (255, 0, 255), (160, 160, 160), (90, 90, 90)


def bmp8(width, height, rows, colours):
    """An 8-bit uncompressed bottom-up BMP as BmpDecoder reads it: the pixel data follows the
    palette at once and bfSize is exact. rows: top-down lists of palette indices."""
    stride = (width + 3) & ~3
    data = bytearray()
    for row in reversed(rows):
        data += bytes(row) + bytes(stride - width)
    offset = 14 + 40 + 4 * len(colours)
    out = bytearray(b"BM" + struct.pack("<IHHI", offset + len(data), 0, 0, offset))
    out += struct.pack("<IiiHHIIiiII", 40, width, height, 1, 8, 0, len(data), 2835, 2835,
                       len(colours), len(colours))
    for (r, g, b) in colours:
        out += bytes((b, g, r, 0))
    return bytes(out + data)


def human_sheet():
    """The parts side by side in one BMP; returns (bmp, frame defs)."""
    frames, placed, x = [], [], 0
    for mask in PARTS:
        x0 = min(p[0] for p in mask); y0 = min(p[1] for p in mask)
        w = max(p[0] for p in mask) - x0 + 1; h = max(p[1] for p in mask) - y0 + 1
        frames.append(frame(x, 0, w, h, -x0, -y0))
        placed.append((mask, x - x0, -y0))
        x += w
    height = max(max(p[1] for p in m) - min(p[1] for p in m) + 1 for m in PARTS)
    rows = [[0] * x for _ in range(height)]
    for mask, dx, dy in placed:
        for (px, py) in mask:
            edge = any((px + ax, py + ay) not in mask for ax, ay in ((1, 0), (-1, 0), (0, 1), (0, -1)))
            rows[py + dy][px + dx] = 2 if edge else 1
    return bmp8(x, height, rows, [HUMAN_KEY, HUMAN_FILL, HUMAN_LINE]), frames


ARROW_SHEET = "/arrows.png"


def arrow_sheet():
    """Frames 0..3 of ARROW_SET: left, right, right lit, left lit (drawToggle), 7 x 9 px each,
    anchored at their centre."""
    w, h = 7, 9
    pixels = [[CLEAR] * (4 * w) for _ in range(h)]
    for f, (left, colour) in enumerate([(True, WHITE), (False, WHITE),
                                         (False, (255, 210, 0, 255)), (True, (255, 210, 0, 255))]):
        for y in range(h):
            reach = 4 - abs(y - 4)
            for x in range(reach + 1):
                pixels[y][f * w + (w - 1 - x if left else x)] = colour
    return png_rgba(4 * w, h, pixels), [frame(f * w, 0, w, h, 3, 4) for f in range(4)]


# ---------------------------------------------------------------- human clips
# MainCanvas.loadHumanClips: s16 -; 15 x {s32 -; 19 x matrix};
# matrix = s16 rows; rows x {s16 n; n x s16}. Clip s = style s, matrix l = its layer l (animation),
# rows = directions, columns = parts. Styles 1..11 hold layer 0 with one row of one sprite: their
# part of HUMAN_SET. Clip 0 stays empty: Actor.frameForAngle counts the directions of clip 0,
# and with none it gives row 0 without reading the actor's template (the screen's figure has
# none).

STYLE_PART = {1: 0, 2: 1, 3: 2, 4: 3, 5: 4, 6: 5, 7: 6, 8: 7, 9: 8, 10: 9, 11: 10}


def gen_clips():
    out = bytearray(s16(0))
    for clip in range(15):
        out += s32(0)
        for layer in range(19):
            if layer == 0 and clip in STYLE_PART:
                out += s16(1) + s16(1) + s16((HUMAN_SET << 8) | STYLE_PART[clip])
            else:
                out += s16(0)
    write("/HumanClips.bin", bytes(out))


# ---------------------------------------------------------------- look tables
# GameEngine.buildChoices reads /Looks.bin: s16 phases; per phase an int matrix (s16 groups;
# per group s16 n; n x s32 choice); then an int matrix indexed by style: the colours (palette
# numbers) that style comes in. A choice is colour << 16 | style. Phase 0/1 is the first row of
# the screen; groups 0..3 are body (row 1: colour only), hair (rows 2, 3), top (4, 5), bottom
# (6, 7). A style with one colour has its colour row switched off (GameEngine.refreshCosts).

STYLE_COLOURS = {1: [1, 2, 3], 2: [1, 2, 3], 3: [4, 5, 6, 7], 4: [4, 5, 6, 7], 5: [4, 5, 6, 7],
                 6: [8, 9, 10, 11], 7: [8, 9, 10, 11], 8: [8, 9, 10, 11],
                 9: [12, 13, 14], 10: [12, 13, 14], 11: [12]}
PHASE_STYLES = [[[1], [3, 4], [6, 7], [9, 11]],
                [[2], [3, 5], [6, 8], [9, 10]]]


def int_matrix(rows):
    out = bytearray(s16(len(rows)))
    for row in rows:
        out += s16(len(row)) + b"".join(s32(v) for v in row)
    return out


def gen_looks():
    out = bytearray(s16(len(PHASE_STYLES)))
    for groups in PHASE_STYLES:
        out += int_matrix([[c << 16 | st for st in styles for c in STYLE_COLOURS[st]]
                           for styles in groups])
    out += int_matrix([STYLE_COLOURS.get(st, []) for st in range(16)])
    write("/Looks.bin", bytes(out))


# ---------------------------------------------------------------- sounds
# SoundPlayer.loadSounds: s16 (entries + 1); entries x block, block read by
# MainCanvas.readByteBlock: s32 length + bytes. Tracks 0..16 are played as audio/midi.

TRACKS = 17


def silent_midi():
    # SMF format 0, 1 track, 96 ticks per quarter; the track waits 384 ticks (one 4/4 bar,
    # 2 s at the default 120 bpm) and ends.
    track = bytes([0x83, 0x00, 0xFF, 0x2F, 0x00])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def gen_sounds():
    out = bytearray(s16(TRACKS + 1))
    for _ in range(TRACKS):
        m = silent_midi()
        out += s32(len(m)) + m
    write("/Sounds.bin", bytes(out))


# ---------------------------------------------------------------- levels
# MainCanvas.openResource: /Levels.bin = s16 n; n x {UTF resource name; s32 -}.
# Level.load(index) reads the file of entry index:
#   s16 backgroundFrame (background tile frame id, -1 none); s16 n0, n1, n2 (objects per layer);
#   (n0+n1+n2) x {s16 x, y, frameId}; s16 mapW, mapH; s32 cellW, cellH; s8 extraCount;
#   extraCount x {s8 type; type 1: (mapW*mapH)>>2 bytes of 2-bit cells, 4 per byte,
#                 first cell in the high bits; type 2: s16 x, y, w, h (cells)}

LEVEL_FILE = "/level0.bin"
MAP_W, MAP_H = 45, 20     # cells: 3 screens wide (720 px), 1 screen high (320 px)
SCENE_LEVEL_FILE = "/level1.bin"   # a building's scene: one room, one screen (240 x 320 px)
SCENE_W, SCENE_H = 15, 20


def collision_mask(map_w=MAP_W, map_h=MAP_H):
    cells = []
    for y in range(map_h):
        for x in range(map_w):
            wall = x == 0 or y == 0 or x == map_w - 1 or y == map_h - 1
            cells.append(1 if wall else 0)
    assert len(cells) % 4 == 0
    out = bytearray()
    for i in range(0, len(cells), 4):
        out.append((cells[i] << 6) | (cells[i + 1] << 4) | (cells[i + 2] << 2) | cells[i + 3])
    return bytes(out)


def gen_levels(name=LEVEL_FILE, tile=0, map_w=MAP_W, map_h=MAP_H):
    level_id = (LEVEL_SET << 8) | tile
    objects = [[], [], []]  # per layer: (x, y, frameId)
    lv = bytearray(s16(level_id))
    for layer in objects:
        lv += s16(len(layer))
    for layer in objects:
        for (x, y, f) in layer:
            lv += s16(x) + s16(y) + s16(f)
    # Cell sizes are 16.16 fixed point, the unit of the actors' positions that Level.collidesRect
    # and Actor.checkSweep measure against them.
    lv += s16(map_w) + s16(map_h) + s32(TILE << 16) + s32(TILE << 16)
    extras = [s8(1) + collision_mask(map_w, map_h)]
    lv += s8(len(extras)) + b"".join(extras)
    write(name, bytes(lv))
    return bytes(lv)


# ---------------------------------------------------------------- menu tables
# GameEngine.loadMenus: s16 rows; per row {s32 title string id; s16 n; n x {s32 code, s32 flags}}.
# A code is a command and the string id of its label at once.  Flags: bit 0 = can be picked,
# 0x20 = hidden.  Row 12 is the in-game menu (performOption), row 13 the title (handleCommand).
MENUS = {
    # Rows 7 to 11 are the choice menus of screen 4 (GameEngine.handleAction, kind = row): the
    # title is the question, 7 and 8 answer yes and no.
    7: (36, [37, 38]),
    8: (42, [7, 8]),                          # save first?
    9: (43, [7, 8]),                          # are you sure?
    10: (44, [7, 8]),                         # sound on/off?
    11: (45, [7, 8]),                         # start a new game?
    # Rows 1 to 5 are the shops (screen 5, GameEngine.openShop, kind = row): the title, then one
    # label per item; the prices and what each item gives are in /shops.bin (SHOPS).
    1: (540, [545, 546, 547, 548]),           # build: buildings 14 to 17
    2: (541, [549, 550]),                     # research
    3: (542, [551, 552, 553, 554, 555, 556, 557, 558]),  # upgrade: items 0 to 7
    4: (543, [559, 560]),                     # trade
    5: (544, [561, 562]),                     # trade
    12: (24, [23, 25, 30, 26, 22]),          # resume, options, help, main menu, exit
    # Row 0: the choices an object of kind 90 offers (screen 18, Actor.tickChoice -> getShop(0)),
    # one per row of the object's rules; the screen's title is string 127.
    0: (127, [128, 129]),
    13: (21, [33, 32, 25, 30, 31, 22]),      # new game, continue, options, help, about, exit
}
NAMES_FILE = "/names.bin"

# After the menu tables (GameEngine.initGame reads them in this order):
#   chapters: int matrix (s16 rows; per row s16 n, n x s32) - each row is the args of the state
#     that plays the chapter (GameEngine.startChapter -> enterState(row[0], row)):
#     [0] state (55 the world), [1] loading screen (screenTitles/screenTexts index), [2] /Levels.bin
#     entry of the level (Level.load), [3] entry of the level's tables (loadTables + page data),
#     [4] music track that starts on arrival (onDialogClosed, engine event 33)
#   loading screens: s16 n; n x {s32 title string id; s32 text string id}
#   resource groups: int matrix, row flagA (0) = the sprite sets the level's actors use (addRef)
#   loadProgressRows: s16 count; per person s32 [0], s32 name string id, s32 [1], s16 [2],
#     4 x s32 grid cost (index into idTable, -1 none), s32 [3], 3 x s8 [4..6], s32 description
#     string id, s32 [7], s32 [8], s16 [9], s8 [10], s8 [11], s32 [12], bool [13], s8 [14]
#     (requirements[person][...]; see PEOPLE)
#   readCharacters: s16 count; per talk category s8 limit (talkRepeatLimits), s32 name string id, s16 n,
#     n x action {s32 [0], 6 x s8 [1..6], s32 [7], s16 [8], s16 [9], s32 title string id}
#     (talkActions[category][action]), then s16 n + n x s32 success lines (successLines), s16 n + n x
#     s32 failure lines (failureLines); see TALK
#   itemIds: int array (s16 n, n x s32), cellData: byte array (s16 n, n x s8)
WORLD_ENTRY = 3
CHAPTERS = [[55, 0, 0, WORLD_ENTRY, 16]] * 3
# entry 0 the world's; entries 1 to 4 the lessons' (screen 15 opened by engine event 11 with the
# lesson, GameEngine.openLessonScreen): the lesson's label in the upgrade shop and its text
LOADING_SCREENS = [(65, 63)] + [(551 + i, 648 + i) for i in range(4)]
GROUPS = [sorted(ACTOR_SETS)]
# The people (GameEngine.updateChoice, the talk; placed in the world as actors of kind 23 whose
# tag is the person): name and description string ids, then requirements [3] type (0 and 1 talk
# to anyone, 2 to 4 only once the fame, stats[5], reaches [9]; if not, message 29 to 31 says so),
# [4] the day's bonus (addBonus, once a day per person), [7] the action types (bit mask) that
# please them, [9] the fame they want. The organizer's people tab lists them, and the first
# weekly appointment (pickWeeklyEvent) is with person 0.
PEOPLE = [
    # (name, description, [3] type, [4] bonus, [7] types, [9] fame)
    (630, 632, 0, 5, 1, 0),
    (631, 633, 2, 10, 2, 10),
    # a row for the nameplate of the second door (Actor.drawNameplate shows personNames by the tier of
    # an entrance): not placed in the world
    (644, 645, 2, 0, 0, 100),
    # rows 3 to 7 the nameplates of the entrances of tiers 3 to 7: the shops' (3, 4 and 6: the shop
    # titles), the audition's place (5, 646) and the studio of the shooting days (7, 647)
    (541, 541, 2, 0, 0, 100), (542, 542, 2, 0, 0, 100), (646, 645, 2, 0, 0, 100),
    (543, 543, 2, 0, 0, 100), (647, 645, 2, 0, 0, 100),
]
# A person's [2] is the type of job that person works on (GameEngine.assignRandomJob: the job's
# [2]); person 0 works on the job below (JOBS)
WORKER_TYPES = {0: 1}
# The talk's categories: (limit, name, actions, success lines, failure lines). An action is
# ([0] type bits, [1] [2] the least relationship values it needs (it fails only when both fall
# short), [3] [4] the first value's gain on success and loss on failure, [5] [6] the second
# value's, [7] its price in money, [8] [9] its icon, dim and lit, title). Repeating a successful
# action more than the category's limit counts as a failure (visitCounts).
ICON = 43 << 8
TALK = [
    (2, 634, [(1, 0, 0, 10, 5, 5, 2, 10, ICON, ICON | 1, 636),
              (2, 20, 20, 15, 5, 10, 5, 50, ICON, ICON | 1, 637)], [640], [642]),
    (1, 635, [(1, 10, 10, 5, 10, 15, 10, 30, ICON, ICON | 1, 638),
              (3, 0, 30, 20, 10, 20, 10, 600, ICON, ICON | 1, 639)], [641], [643]),
]

# Last, the scene table (GameEngine.startScene): per building, by the tier of its entrance (an
# actor with tag 6, Actor.tickEnterPrompt), the args of the state that plays it, laid out as a
# chapter's row. Row 0 is the world (a building's way out), row 1 the scene of the world's door:
# state 40 in the room SCENE_LEVEL_FILE with the tables and actors of SCENE_ENTRY.
# Row 2 the scene of the second door, in the same room with the actors of SCENE2_ENTRY.
# Row 5 the audition's (an entrance of tier 5): the second building's matching five, whose score
# decides the audition (computeScore -> resolvePendingEvent). Row 7 a shooting day's (tier 7; row
# 7 + ([2] - 1) * 4 + [3] - 1 of the job under way): the first building's scene of lines, with
# the tables of STUDIO_ENTRY (/scene7.bin). Rows 3, 4 and 6 are the shops' buildings
# (SHOP_SCENES), in the same room.
LEVEL_ENTRY, SCENE_LEVEL_ENTRY, SCENE_ENTRY, SCENE2_ENTRY, STUDIO_ENTRY = 0, 4, 5, 6, 7
SCENES = [[55, 0, LEVEL_ENTRY, WORLD_ENTRY, 16], [40, 0, SCENE_LEVEL_ENTRY, SCENE_ENTRY, 16],
          [40, 0, SCENE_LEVEL_ENTRY, SCENE2_ENTRY, 16]]
SHOP_ENTRIES = {3: 8, 4: 9, 6: 10}
SCENES += [[40, 0, SCENE_LEVEL_ENTRY, SHOP_ENTRIES[3], 16], [40, 0, SCENE_LEVEL_ENTRY, SHOP_ENTRIES[4], 16],
           SCENES[2], [40, 0, SCENE_LEVEL_ENTRY, SHOP_ENTRIES[6], 16],
           [40, 0, SCENE_LEVEL_ENTRY, STUDIO_ENTRY, 16]]
# Then the jobs (jobTable, an int matrix, one row of 20 per job; GameEngine.assignRandomJob offers
# one as an audition, updateEvents): [0] the unlockable item (UNLOCKS row) that opens it, [1] 2:
# its shooting days fall on different days, [2] the attribute (stat) it trains and the type of
# its worker (WORKER_TYPES), [3] its length, [5] the people (bits) who offer it, [6] its shooting
# days, [7] to [14] the least stats it needs, [15] and [16] the attribute's gain and cap (also: no
# offer from the cap on), [17] the fame and [19] the pay of a shooting day (activateItem), [18]
# its bonus. Then the lines that tell a passed audition (addOptionMessage, row 0: resultLineIds the
# string ids, resultLineMasks per line the bits of the events it fits, 0 any).
JOBS = [[10, 2, 1, 1, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 5, 100, 3, 0, 50]]
RESULT_LINES, RESULT_MASKS = [[229]], [[0]]
# Last, the day rows (actorRows, GameEngine.readActorRows; an int matrix): the schedule's slot 1
# (applyPendingFlags) reads them for every person met; none here (no person's [12] asks for one)
DAY_ROWS = []


def gen_people():
    out = bytearray(s16(len(PEOPLE)))
    for n, (name, description, kind, bonus, types, fame) in enumerate(PEOPLE):
        out += s32(0) + s32(name) + s32(0) + s16(WORKER_TYPES.get(n, 0)) + s32(-1) * 4 + s32(kind) + s8(bonus) + s8(0) * 2
        out += s32(description) + s32(types) + s32(0) + s16(fame) + s8(0) + s8(0) + s32(0) + s8(0) + s8(0)
    out += s16(len(TALK))
    for (limit, name, actions, good, bad) in TALK:
        out += s8(limit) + s32(name) + s16(len(actions))
        for a in actions:
            out += s32(a[0]) + b"".join(s8(v) for v in a[1:7]) + s32(a[7]) + s16(a[8]) + s16(a[9]) + s32(a[10])
        out += s16(len(good)) + b"".join(s32(i) for i in good)
        out += s16(len(bad)) + b"".join(s32(i) for i in bad)
    return bytes(out)


def int_matrix(rows):
    return s16(len(rows)) + b"".join(int_list(r) for r in rows)


def gen_names():
    rows = max(MENUS) + 1
    out = bytearray(s16(rows))
    for r in range(rows):
        title, codes = MENUS.get(r, (-1, []))
        out += s32(title) + s16(len(codes))
        for c in codes:
            out += s32(c) + s32(1)
    out += int_matrix(CHAPTERS)
    out += s16(len(LOADING_SCREENS))
    for (title, text) in LOADING_SCREENS:
        out += s32(title) + s32(text)
    out += int_matrix(GROUPS)
    out += gen_people()           # loadProgressRows, readCharacters
    out += int_list([])           # itemIds
    out += s16(0)                 # cellData
    out += int_matrix(SCENES)
    out += int_matrix(JOBS) + int_matrix(RESULT_LINES) + int_matrix(RESULT_MASKS) + int_matrix(DAY_ROWS)
    write(NAMES_FILE, bytes(out))
    return bytes(out)


# ---------------------------------------------------------------- shop tables
# GameEngine.loadShops: s16 kinds; per kind three int lists {s16 n; n x s32} with one entry per
# row of the kind's menu row: prices, goods, amounts; then the threshold rows {s16 rows; per row
# an int list} of GameEngine.levelThreshold(id, column).  The price is compared with the money
# (stats[9]) and taken on a purchase.  Goods: shop 1 the building id a row gives (hasBuilding;
# the upgrade shop's item i needs building 14 + i % 4), shops 4 and 5 the attribute a trade adds
# its amount to (1 to 4).  Shop 3 (upgrade): items 0 to 3 open a lesson (event 11: screen 15, where
# it is paid), items 4 to 7 are paid at once; both raise attribute 1 + item % 4 by the amount; an
# item is refused while its attribute has reached column 1 of threshold row 10 + item (14 + item
# once it has been bought).  Items 4 to 7 are
# offered only once the level has 10 actors (GameEngine.canAfford, countItems).
SHOPS = {
    1: ([300, 100, 700, 900], [14, 15, 16, 17], [0, 0, 0, 0]),   # 14 and 15: two lessons' buildings
    2: ([50, 250], [0, 0], [0, 0]),
    3: ([20, 20, 20, 20, 100, 100, 100, 100], [0] * 8, [5, 5, 5, 5, 10, 10, 10, 10]),
    4: ([10, 30], [1, 2], [5, 10]),
    5: ([15, 40], [3, 4], [5, 10]),
}
THRESHOLDS = [[]] * 10 + [[0, 40]] * 4 + [[0, 70]] * 4 + [[0, 100]] * 4   # threshold ids 0 to 21
SHOPS_FILE = "/shops.bin"


def int_list(values):
    return s16(len(values)) + b"".join(s32(v) for v in values)


def gen_shops():
    kinds = max(SHOPS) + 1
    out = bytearray(s16(kinds))
    for k in range(kinds):
        prices, goods, amounts = SHOPS.get(k, ([], [], []))
        assert k not in SHOPS or len(prices) == len(goods) == len(amounts) == len(MENUS[k][1])
        out += int_list(prices) + int_list(goods) + int_list(amounts)
    out += s16(len(THRESHOLDS)) + b"".join(int_list(r) for r in THRESHOLDS)
    write(SHOPS_FILE, bytes(out))
    return bytes(out)


# ---------------------------------------------------------------- the world's tables
# /Levels.bin entry WORLD_ENTRY, read by GameEngine.startLevelOne: loadTables, then loadOffsets.
# loadTables:
#   ObjectDef.readPairs: s16 n; n x {s32 actor flag bits while in that animation state;
#                                    s32 play mode: 0 loop, 1 hold, 2 once}   (index = state)
#   definitions: s16 n; n x ObjectDef.readFrom: s32 kind; s32 base definition (-1 none);
#     s16 draw pass; s32 flags; s32 param (bit 0 sound block, bit 1 sections in the record);
#     s32 mode (0 round, 1 box for isTouching); s32 offsetX (radius, 16.16); s32 offsetY;
#     s16 tag count; per tag u8 tag + its data (ObjectDef.readField; a tag also switches on the
#     actor's trait of that number, Actor.hasFlag):
#       0 animation: s32 hit points; s16 shadow sprite (-1 none); s16 n; n x {s32 state;
#         s32 clip; s32 cycle in ms}     1, 2: no data (obstacles, logic/targets)
#       3 move: s32 speed (16.16 per second)
#   clips (MainCanvas.readClips): s16 n; per clip s16 directions; per direction s16 n, n x s16
#     sprite ids (set << 8 | frame)
#   effects (GameEngine.readEffects): s8 n; per effect s8 type, its data (type 2, an engine event:
#     u8 kind, s32 value, s32 flags), s16 commands, per command s8 code + its operands (code 1:
#     s8 lock on/off). Engine events that handleAction keeps run the type-2 effects whose event
#     they are (activateGroup).
# loadOffsets: u8 n; n x {u8 length; record}; s16 (unused). A record (GameEngine.loadTile):
#   u8 definition; s16 x; s16 y (pixels); u8 facing (1 + eighths of a turn); s8 tag;
#   s16 extra flags; [param bit 1: s8 sections; per section s8 tag, then tag 0 a path
#   (Actor.readPath: s8 points after the start; per point s8 animation state, s16 x, s16 y,
#   s32 facing) or tag 1 a hit box (s32 left, top, right, bottom, 16.16 around the position)]
WORLD_FILE = "/world.bin"
FX = 1 << 16
STATES = 40    # the animation states the activities set run up to 39 (Actor.tickUse)
# kinds (Actor.shouldTarget/tickActivity): 35 player, 6 sleep (bed), 7 wait (seat), 44 switch
# (counter), 90 choose (person); a building's entrance is not used as an object (flag 4) but
# enters its scene (tag 6, its tier; Actor.tickEnterPrompt), and its kind is its tier
CLIPS = [
    [[40 << 8 | 0]],                  # 0 player standing
    [[40 << 8 | 0, 40 << 8 | 1]],     # 1 player walking
    [[41 << 8 | 0]], [[41 << 8 | 1]], [[41 << 8 | 2]], [[41 << 8 | 3]],  # 2-5 door, bed, seat, counter
    [[42 << 8 | 0]],                  # 6 person
]


def definition(kind, radius, tags, param=0, flags=0):
    out = s32(kind) + s32(-1) + s16(3) + s32(flags) + s32(param) + s32(0) + s32(radius) + s32(0)
    return out + s16(len(tags)) + b"".join(tags)


def activity(name, gain, price, time, rules, alt_gain=None):
    """Tag 4, what using the object costs and gives (Actor.drawInfo shows the name, time and
    price; GameEngine.startEvent): values [0] name string id, [1] gain ([2] with a card), [3] -,
    [4] price, [5] time in ms, [6] -; rules: one {stat, limit} per outcome or choice."""
    values = [name, gain, gain if alt_gain is None else alt_gain, 0, price, time, 0]
    return (bytes([4]) + b"".join(s32(v) for v in values) + s16(len(rules))
            + b"".join(s32(stat) + s32(limit) for (stat, limit) in rules))


def entrance(tier):
    """Tag 6: the scene (row of SCENES) that the building this actor stands for plays."""
    return bytes([6]) + s32(tier)


HOUR = 3600000


def anim(*triggers):
    return bytes([0]) + s32(100) + s16(-1) + s16(len(triggers)) + b"".join(
        s32(state) + s32(clip) + s32(ms) for (state, clip, ms) in triggers)


def default_look():
    """Tag 8, the four look values (ObjectDef.items, an actor's extraData): indexes into the
    look tables of /Looks.bin taken as one list (GameEngine.indexToId), the first choice of each
    of phase 0's groups."""
    indexes, first = [], 0
    for styles in PHASE_STYLES[0]:
        indexes.append(first)
        first += sum(len(STYLE_COLOURS[st]) for st in styles)
    return bytes([8]) + b"".join(s32(i) for i in indexes)


DEFINITIONS = [
    # the player wears the default look until the character screen (screen 0) changes it
    definition(35, 5 * FX, [anim((1, 0, 1000), (2, 1, 400)), bytes([1]), bytes([2]),
                            bytes([3]) + s32(80 * FX), default_look()]),  # 0 player
    definition(1, 8 * FX, [anim((1, 2, 1000)), entrance(1)], flags=4),        # 1 door: scene 1
    definition(6, 12 * FX, [anim((1, 3, 1000), (9, 3, 1000)),
                            activity(610, 10, 0, 0, [(2, -1)])]),    # 2 bed: sleep until 09:00
    definition(7, 6 * FX, [anim((1, 4, 1000)),
                           activity(611, 5, 20, HOUR, [(1, 80)])]),  # 3 seat: an hour, stat 1 +5
    definition(44, 8 * FX, [anim((1, 5, 1000))], param=2),           # 4 counter: the shop
    # a choice (kind 90, screen 18, Actor.tickChoice): one rule per choice (names row 0)
    definition(90, 6 * FX, [anim((1, 6, 1000)), activity(612, 3, 10, HOUR, [(3, -1), (4, -1)])],
               param=2),                                             # 5 person
    definition(0, 8 * FX, [anim((1, 2, 1000)), entrance(0)], flags=4),        # 6 way out: the world
    definition(2, 8 * FX, [anim((1, 2, 1000)), entrance(2)], flags=4),        # 7 door: scene 2
    # what rewards a round of matching five (kind 51, GameEngine.computeScore): per level a rule
    # whose stat the reward raises
    definition(51, 6 * FX, [anim((1, 5, 1000)), activity(616, 0, 0, 0, [(1, -1), (2, -1)])]),  # 8
    definition(44, 6 * FX, [anim((1, 6, 1000))], param=2),           # 9 a scene's partner (switch)
]


def sections(box, spot):
    """A hit box (pixels around the position) and a one-point path to the spot where the player
    stands while using the actor (kind 90 walks its user along it)."""
    (left, top, right, bottom), (x, y) = box, spot
    return (s8(2) + s8(1) + s32(left * FX) + s32(top * FX) + s32(right * FX) + s32(bottom * FX)
            + s8(0) + s8(1) + s8(1) + s16(x) + s16(y) + s32(0))


# (definition, x, y, extra) - the player first; away from it the objects to use
PLACED = [
    (0, 100, 160, b""),
    (1, 300, 64, b""),
    (2, 420, 90, b""),
    (3, 470, 96, b""),
    (4, 600, 200, sections((-16, -7, 16, 7), (600, 214))),
    (5, 650, 140, sections((-6, -4, 6, 4), (650, 152))),
    (7, 200, 270, b""),
]


# Two people to talk to (kind 23: Actor.runMinigame -> GameEngine.updateChoice), their tag (the
# fifth value of a PLACED entry, 0 if none) the person's PEOPLE row
TALK_PERSON = len(DEFINITIONS)
DEFINITIONS.append(definition(23, 6 * FX, [anim((1, 6, 1000))]))
PLACED += [(TALK_PERSON, 170, 100, b"", 0), (TALK_PERSON, 240, 100, b"", 1)]

# The shops' entrances (tag 6: tiers 3, 4 and 6, the SCENES rows of SHOP_SCENES; kind = tier), in a
# row below the first door
SHOP_DOOR = len(DEFINITIONS)
DEFINITIONS += [definition(t, 8 * FX, [anim((1, 2, 1000)), entrance(t)], flags=4) for t in (3, 4, 6)]
PLACED += [(SHOP_DOOR, 330, 230, b""), (SHOP_DOOR + 1, 390, 230, b""), (SHOP_DOOR + 2, 450, 230, b"")]

# The audition's place (tier 5) and the studio of the shooting days (tier 7): entrances like the
# doors (Actor.tickEnterPrompt: opening hours, screen 19; message 8 or 16 without an audition
# or a shooting day under way)
AUDITION_DOOR = len(DEFINITIONS)
DEFINITIONS += [definition(5, 8 * FX, [anim((1, 2, 1000)), entrance(5)], flags=4),
                definition(7, 8 * FX, [anim((1, 2, 1000)), entrance(7)], flags=4)]
PLACED += [(AUDITION_DOOR, 520, 270, b""), (AUDITION_DOOR + 1, 660, 270, b"")]


# The stunts (in the research building, SHOP_SCENES): one object of each of the
# kinds 36 (climb: UP again and again), 37 (a jump on a timer), 38 (a beam, walked while the gauge
# is kept in the middle with LEFT and RIGHT) and 39 (a rope, swung higher with the key of its way:
# GameEngine.keyForTurn). They can be used only while an event is on (GameEngine.eventActive:
# engine events 81, 83, 85), which the building's counter (a switch) starts as it opens its shop;
# the end of a use ends it.
# Each moves the player along its path (a one-point path from the object, tag 0 of its sections);
# the rope (tag 7: the rope's length, colour and sprite) swings on its own (Actor.physicsMove).
# Paths stay under 32 px: the activities take 0..1000 times the path's length (16.16) in an int.
def path(x, y):
    return s8(1) + s8(0) + s8(1) + s8(1) + s16(x) + s16(y) + s32(0)


STUNT = len(DEFINITIONS)
DEFINITIONS += [definition(kind, 6 * FX, [anim((1, 4, 1000))] + tags, param=2) for (kind, tags) in
                [(36, []), (37, []), (38, []), (39, [bytes([7]) + s32(24 * FX) + s32(0x604020) + s16(41 << 8 | 2)])]]


# (header, [commands]): type 2 answers an engine event (u8 kind, s32 value, s32 flags): events
# 99/1 and 99/0 switch the input lock (command 1); type 1 runs when a switch (kind 44, the
# counter) is used: command 11 posts engine event 14 (s32 delay, u8 target 255 = the engine, u8
# kind, s32 value, s32 flags), which opens shop 1 (GameEngine.handleAction); closing message 1
# (event 4, value 1) opens message 2 (command 7: u8 message) and sets bit 1 of scriptBits (command
# 24: s32 bits, s8 0 clear / 1 set / 2 toggle)
def event_effect(kind, value, flags):
    return s8(2) + bytes([kind]) + s32(value) + s32(flags)


def engine_event(kind, value, flags):
    return s8(11) + s32(0) + bytes([255, kind]) + s32(value) + s32(flags)


EFFECTS = [
    (event_effect(99, 1, 0), [s8(1) + s8(1)]),
    (event_effect(99, 0, 0), [s8(1) + s8(0)]),
    (s8(1), [engine_event(14, 1, 0)]),
    (event_effect(4, 1, 0), [s8(7) + s8(2), s8(24) + s32(1) + s8(1)]),
    (event_effect(4, 2, 0), [s8(7) + s8(3)]),   # then message 3, three pages long
]
# A building's scene (SCENE_ENTRY): the player, the way out, a seat and a partner who plays a
# scene of lines with the player (the timed quiz, below): a switch (kind 44) in a person's look
SCENE_FILE = "/scene1.bin"
SCENE_PLACED = [
    (0, 120, 200, b""),
    (6, 120, 290, b""),
    (3, 60, 120, b""),
    (9, 170, 150, sections((-6, -4, 6, 4), (170, 162))),
]


# The timed quiz (GameEngine.processAnimation) is a task of type 6 (GameEngine.setAction, script
# command 19: s8 task id, u8 the actor it is about, s32 flags, s8 type, u8 count, count x s16;
# for type 6 the page + 1 its lines are on and the milliseconds before keys count). Using the
# scene's partner (its effect of type 1) posts event 48 with the number of pages, which builds
# them from the line tables (initSlotTable, buildPaths finds the scripts' type-6 tasks) and shows
# them (screen 8); three seconds later event 95 starts the first line's task (the partner, id 3;
# flags 0x200000 = a time limit, 0x10 = one miss in its penalty). The task stays on the partner
# and waits while a screen is open (GameEngine.onFrame), so its first line comes once the pages
# are closed, however long they are read. Each line answered (event 2 with the task id) asks the
# next; the fifth task finds the page done and ends the scene (all actors move again).
def task(task_id, actor, flags, task_type, values):
    return (s8(19) + s8(task_id) + bytes([actor]) + s32(flags) + s8(task_type) + bytes([len(values)])
            + b"".join(s16(v) for v in values))


def later_event(delay, kind, value, flags):
    return s8(11) + s32(delay) + bytes([255, kind]) + s32(value) + s32(flags)


def quiz_task(task_id):
    return task(task_id, 3, 0x200010, 6, [1, 1000])


SCENE_EFFECTS = EFFECTS[:2] + [
    (s8(1), [engine_event(48, 1, 0), later_event(3000, 95, 1, 0)]),
    (event_effect(95, 1, 0), [quiz_task(1)]),
] + [(event_effect(2, n, 0), [quiz_task(n + 1)]) for n in range(1, 5)]


# The second building (SCENE2_ENTRY): the player, the way out, a switch (the counter's look)
# whose effect of type 1 posts engine event 8 (GameEngine.handleAction): a round of matching five
# on look 0 at level 1, and what rewards it (kind 51)
SCENE2_FILE = "/scene2.bin"
SCENE2_PLACED = [
    (0, 120, 200, b""),
    (6, 120, 290, b""),
    (4, 120, 60, sections((-16, -7, 16, 7), (120, 74))),
    (8, 200, 120, b""),
]
SCENE2_EFFECTS = EFFECTS[:2] + [(s8(1), [engine_event(8, 0, 1)])]

# A shooting day (STUDIO_ENTRY): the first building's scene of lines; its fifth line answered
# (event 2 with task 5) posts engine event 40, the day done (GameEngine.finishLevel)
STUDIO_FILE = "/scene7.bin"
STUDIO_EFFECTS = SCENE_EFFECTS + [(event_effect(2, 5, 0), [engine_event(40, 0, 0)])]


# The shops' buildings (SCENES rows 3, 4, 6; /Levels.bin entries SHOP_ENTRIES): the player, the way
# out and a counter whose effect of type 1 posts engine event 14 with the shop's kind, as the
# world's counter does for shop 1. The gym (row 4, the upgrade shop) has seven seats besides, so that
# its actors number the ten that the upgrades want (GameEngine.canAfford, countItems). In the market
# (row 6) the counter opens trade shop 4, and leaving it (event 15 with 4 and -1) opens shop 5. In
# the research building (row 3) stand the stunts (STUNT), whose event the counter starts too.
SHOP_COUNTER = [(0, 120, 200, b""), (6, 120, 290, b""), (4, 120, 60, sections((-16, -7, 16, 7), (120, 74)))]
SHOP_SCENES = [
    (3, 2, [(STUNT, 40, 120, path(40, 92)), (STUNT + 1, 40, 250, path(68, 250)),
            (STUNT + 2, 200, 260, path(200, 244)), (STUNT + 3, 200, 120, path(184, 120))],
     [(s8(1), [engine_event(85, 0, 0), engine_event(81, 0, 0), engine_event(83, 0, 0)])]),
    (4, 3, [(3, x, 130, b"") for x in (30, 60, 90, 150, 180, 210)] + [(3, 30, 250, b"")], []),
    (6, 4, [], [(event_effect(15, 4, -1), [engine_event(14, 5, 0)])]),
]


def gen_shop_scenes():
    return [("/scene%d.bin" % tier, gen_world("/scene%d.bin" % tier, SHOP_COUNTER + extra,
                                              EFFECTS[:2] + [(s8(1), [engine_event(14, shop, 0)])] + effects))
            for (tier, shop, extra, effects) in SHOP_SCENES]


def gen_world(name=WORLD_FILE, placed=PLACED, effects=EFFECTS):
    out = bytearray(s16(STATES))
    for _ in range(STATES):
        out += s32(0) + s32(0)
    out += s16(len(DEFINITIONS)) + b"".join(DEFINITIONS)
    out += s16(len(CLIPS))
    for clip in CLIPS:
        out += s16(len(clip))
        for direction in clip:
            out += s16(len(direction)) + b"".join(s16(f) for f in direction)
    out += s8(len(effects))
    for (header, commands) in effects:
        out += header + s16(len(commands)) + b"".join(commands)
    out += bytes([len(placed)])
    for entry in placed:
        (kind, x, y, extra), tag = entry[:4], (entry[4] if len(entry) > 4 else 0)
        record = bytes([kind]) + s16(x) + s16(y) + bytes([1]) + s8(tag) + s16(0) + extra
        out += bytes([len(record)]) + record
    out += s16(0)
    write(name, bytes(out))
    return bytes(out)


# ---------------------------------------------------------------- story tables
# GameEngine.loadStory reads /story.bin: the messages of screens 1 and 13 (tryStart) as
# s16 n; n x {s8 id; s32 speaker (-1 none: the player's name heads the box); UTF text; boolean
# once-only}; then the speakers' names (optionLabels, by speaker number = actor kind):
# s16 n; n x UTF.  A message's text is formatted with the caller's arguments, or with the
# player's name as %1 when the caller passes none; the callers of NO_ARGS pass an empty list
# (GameEngine.startEntity, whose message 0 has its text given, and updateChoice's refusals).
NO_ARGS = (0, 29, 30, 31)


def msg_text(i):
    if i == 3:  # long enough for three pages: the box shows 46 / 12 = 3 lines a page
        return " ".join("#m3.%d" % k for k in range(1, 61))
    if 14 <= i <= 17:  # a stage's result (GameEngine.openResult): the level, the bonus, the value
        return "#m%d %%1 %%2 %%3" % i
    return "#m%d" % i if i in NO_ARGS else "#m%d %%1" % i


MESSAGES = [  # (id, speaker, once)
    (1, -1, True), (2, -1, False), (3, 1, False), (8, -1, False), (9, -1, False),
    (16, -1, False), (18, -1, False), (25, -1, False), (26, -1, False), (30, -1, False),
    (31, -1, False), (40, -1, False), (41, -1, False), (88, -1, False),
    # the talk's (GameEngine.updateChoice, startEntity): 0 a line the caller gives (a new
    # person's intro line), 55 and 28 meeting someone new / known, 29 to 31 a refusal, 25 too dear
    (0, -1, False), (28, -1, False), (29, -1, False), (55, -1, False),
    (10, -1, False),   # -6 during a round of matching five (GameEngine.updateMatch)
    (14, -1, False), (15, -1, False), (17, -1, False),   # with 16: a stage's result (finishStage)
]
SPEAKERS = 100
# Unlockable items (menuItems; GameEngine.unlockReady opens screen 10 for a row once stats[stat]
# reaches its threshold; column 5 is set then): {name string, icon sprite (-1: not among the
# awards of drawAwards), event value, threshold, stat, 0}.  Rows 6 to 9 are the ranks
# (getRankTitle: the highest row whose threshold stats[5] meets).
UNLOCKS = [(570, 0, 1, 20, 1), (571, 0, 2, 20, 2), (572, 0, 3, 20, 3), (573, 0, 4, 20, 4),
           (574, 0, 5, 50, 1), (575, 0, 6, 50, 2),
           (576, -1, 7, 10, 5), (577, -1, 8, 30, 5), (578, -1, 9, 60, 5), (579, -1, 10, 90, 5),
           (580, -1, 11, 0, 5, 1)]   # row 10 opens the first job (JOBS [0]): unlocked from the start
# Triggers (GameEngine.readTriggers): s16 gates; per gate {s32 id; boolean (mask bit 256);
# s16 rules; per rule {s8 kind; s8 message; boolean (announce even without a change);
# kind 1, 2, 8: s32, s32 / kind 4: s32, s16; s16 n; n x {s32 stat, s32 change}}}.
# Kind 1 fires when the stat named by the second parameter is below the first, kind 2 when it
# is at or above it (checkTrigger; the turn's end checks kind 1 of every gate).  A fired rule
# queues its stat changes (addStatChange), shows them (showRewards, screen 12), then its message.
# The queue of stat changes has one row per gate (readTriggers sizes it), so there are 14 gates,
# one per stat, most of them without rules.
TRIGGERS = [  # per gate: [(kind, message, announce, p1, p2, [(stat, change), ...]), ...]
    [(1, 26, 0, 10, 3, [(5, -2)])],
    [(1, 18, 0, 50, 9, [(1, -5)])],
    [(2, 30, 0, 80, 1, [(5, 5)])],
] + [[]] * 11
STORY_FILE = "/story.bin"


def gen_story():
    out = bytearray(s16(len(MESSAGES)))
    for i, speaker, once in MESSAGES:
        out += s8(i) + s32(speaker) + utf(msg_text(i)) + s8(1 if once else 0)
    out += s16(SPEAKERS) + b"".join(utf("#p%d" % k) for k in range(SPEAKERS))
    out += s16(len(UNLOCKS)) + b"".join(int_list((list(row) + [0])[:6]) for row in UNLOCKS)
    out += s16(len(TRIGGERS))
    for gate, rules in enumerate(TRIGGERS):
        out += s32(gate) + s8(0) + s16(len(rules))
        for kind, message, announce, p1, p2, changes in rules:
            out += s8(kind) + s8(message) + s8(announce) + s32(p1) + (s16(p2) if kind == 4 else s32(p2))
            out += s16(len(changes)) + b"".join(s32(a) + s32(b) for a, b in changes)
    write(STORY_FILE, bytes(out))


# ---------------------------------------------------------------- stages
# GameEngine.loadGraph reads /stages.bin (name chosen here; GameEngine.initGame): s16 rows; per
# row (a stage, the value of engine event 17) s32 cost (taken from the money), s32 first, s32
# last (the range of cooldowns enterStage counts down), s16 n, n x {s32 actor (spawn id, the
# actor's place in the level's list), s32 score, s32 weight (not 0)}: the actors to visit, in
# order.  The result of stage s is message 14 + (s - 10) % 4, so the one stage here is row 10.
STAGES_FILE = "/stages.bin"
STAGE = 10


def placed(definition):
    return next(i for i, entry in enumerate(PLACED) if entry[0] == definition)


# A second seat, the stage's last actor: of a seat's kind, so either seat is in order there
# (visitActor compares kinds), and the stage's bonus (the visits' scores) depends on which is used.
SECOND_SEAT = len(PLACED)
PLACED += [(3, 540, 96, b"")]


def gen_stages():
    rows = [(0, 0, 0, [])] * STAGE + [(30, 0, 1, [(placed(3), 10, 2), (placed(5), 20, 5),
                                                  (SECOND_SEAT, 30, 3)])]  # seat, person, seat
    out = bytearray(s16(len(rows)))
    for cost, first, last, actors in rows:
        out += s32(cost) + s32(first) + s32(last) + s16(len(actors))
        out += b"".join(s32(a) + s32(score) + s32(weight) for a, score, weight in actors)
    write(STAGES_FILE, bytes(out))


# Leaving shop 1 (engine event 15, value 1, flags -1) enters the stage (engine event 17).
EFFECTS.append((event_effect(15, 1, -1), [engine_event(17, STAGE, 0)]))


# ---------------------------------------------------------------- matching five
# GameEngine.loadMatch reads /match.bin (name chosen here): s16 phases; per phase s32 the figure's
# sprite; the options of each part (MainCanvas.readClipMatrix: s16 parts; per part s16 options;
# per option s16 3, then sprite, sprite, value); s16 looks; per look s32 seconds, s32 description
# string id, then per part (5) s16 sprite, s16 weight (GameEngine.loadSprites). A part scores its
# weight less the distance between the value of the chosen option and that of the option with the
# look's sprite, in percent (computeScore). The parts are hair, top, bottom, hat and shoes
# (frames of MATCH_SET).
def m(f):
    return MATCH_SET << 8 | f


MATCH_PARTS = [
    [(m(2), 0), (m(3), 50), (m(4), 100)],
    [(m(5), 0), (m(6), 50), (m(7), 100)],
    [(m(8), 0), (m(9), 50), (m(10), 100)],
    [(m(11), 0), (m(12), 100)],
    [(m(13), 0), (m(14), 100)],
]
# (seconds, description, [part sprite per part]); every part weighs 20
MATCH_LOOKS = [
    (60, 613, [m(3), m(5), m(10), m(12), m(13)]),
    (45, 614, [m(4), m(7), m(8), m(11), m(14)]),
]
MATCH_FIGURES = [m(0), m(1)]   # phase 0 and 1


# ---------------------------------------------------------------- the scene's lines
# GameEngine.loadLines reads /lines.bin (name chosen here): s16 sets (lineSet); per set s16
# tables; per table s32 the actor kind that speaks from it, s32 its label's string id, its lines
# as an int list of triples {string id | 0x10000 where a page may start, 0, the string id again
# (lookupValue: lines with the same one count as the same)}, then an int matrix: per line the ids
# of the lines that may follow it (buildPaths takes up to 4 per page).
LINES = [(44, 612, [617, 618, 619, 620, 621, 622])]   # the partner speaks lines 617..622 in order


def gen_lines():
    out = bytearray(s16(1) + s16(len(LINES)))
    for (kind, label, lines) in LINES:
        triples = []
        for n, line in enumerate(lines):
            triples += [line | (0x10000 if n == 0 else 0), 0, line]
        out += s32(kind) + s32(label) + int_list(triples)
        out += int_matrix([[lines[n + 1]] if n + 1 < len(lines) else [] for n in range(len(lines))])
    write("/lines.bin", bytes(out))


def gen_match():
    out = bytearray(s16(len(MATCH_FIGURES)))
    for figure in MATCH_FIGURES:
        out += s32(figure) + s16(len(MATCH_PARTS))
        for options in MATCH_PARTS:
            out += s16(len(options))
            for (sprite, value) in options:
                out += s16(3) + s16(sprite) + s16(sprite) + s16(value)
        out += s16(len(MATCH_LOOKS))
        for (seconds, text, sprites) in MATCH_LOOKS:
            out += s32(seconds) + s32(text) + b"".join(s16(sprite) + s16(20) for sprite in sprites)
    write("/match.bin", bytes(out))


# The name list that MainCanvas.openResource indexes: entry 0 the level, entry 1 the menus,
# entry 2 the shops, entry 3 the world's tables, entry 4 the scene's room, entry 5 its tables.
# Entry 6 the second building's tables, entries 7 to 9 the shops' buildings (SHOP_ENTRIES).
def gen_list(entries):
    out = bytearray(s16(len(entries)))
    for name, data in entries:
        out += utf(name) + s32(len(data))
    write("/Levels.bin", bytes(out))


def main():
    os.makedirs(OUT, exist_ok=True)
    gen_fonts()
    gen_strings()
    gen_sprites()
    gen_palettes()
    gen_clips()
    gen_looks()
    gen_sounds()
    gen_story()
    gen_stages()
    gen_match()
    gen_lines()
    gen_list([(LEVEL_FILE, gen_levels()), (NAMES_FILE, gen_names()), (SHOPS_FILE, gen_shops()),
              (WORLD_FILE, gen_world()),
              (SCENE_LEVEL_FILE, gen_levels(SCENE_LEVEL_FILE, FLOOR_TILE, SCENE_W, SCENE_H)),
              (SCENE_FILE, gen_world(SCENE_FILE, SCENE_PLACED, SCENE_EFFECTS)),
              (SCENE2_FILE, gen_world(SCENE2_FILE, SCENE2_PLACED, SCENE2_EFFECTS)),
              (STUDIO_FILE, gen_world(STUDIO_FILE, SCENE_PLACED, STUDIO_EFFECTS))] + gen_shop_scenes())
    assert [LEVEL_ENTRY, WORLD_ENTRY, SCENE_LEVEL_ENTRY, SCENE_ENTRY, SCENE2_ENTRY, STUDIO_ENTRY] == [0, 3, 4, 5, 6, 7]
    assert [SHOP_ENTRIES[t] for t in (3, 4, 6)] == [8, 9, 10]


if __name__ == "__main__":
    main()
