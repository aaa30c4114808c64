#!/usr/bin/python3
"""Writes the bitmap font src/main/resources/zz.bin read by unnamed.BitmapFont.

Characters: every character of the string and char literals in src/main/java (all files),
every CJK / full-width / printable ASCII character that decodes from the shipped data under
src/main/resources (tables and scripts store their strings as Java modified UTF-8 after a 2-byte
length; the files are simply scanned for UTF-8 text), and all printable ASCII.

Glyphs: 12 x 12 pixels, 1 bit per pixel, rendered without anti-aliasing from the installed
WenQuanYi Zen Hei Sharp (Debian fonts-wqy-zenhei; a bitmap-hinted face that is crisp at 12 px).
Narrow (ASCII) glyphs are centred in the 12-pixel cell: the font is monospaced.

File format (big-endian): int16 glyphW, int16 glyphH, int32 count,
count x { char (UTF-16 code unit, as DataInput.readChar), glyphH * ceil(glyphW/8) bytes:
rows top to bottom, MSB = leftmost pixel }. Characters are written in ascending order.

Needs: apt-get install python3-pil fonts-wqy-zenhei. Run from anywhere:
    /usr/bin/python3 tools/gen_font.py
"""
import os
import re
import struct
import sys

from PIL import Image, ImageDraw, ImageFont

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
JAVA = os.path.join(ROOT, "src", "main", "java")
RES = os.path.join(ROOT, "src", "main", "resources")
OUT = os.path.join(RES, "zz.bin")

GLYPH_W = 12
GLYPH_H = 12
FONT_FILE = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"
FONT_FACE = "WenQuanYi Zen Hei Sharp"
FONT_SIZE = 12
Y_OFFSET = -2  # the face draws its 12 px em from row 2 of the text box

# Files under resources that hold no text.
SKIP_EXT = (".p", ".png", ".mid", ".midi", ".bin", ".wav", ".amr", ".mp3")


def unicode_escapes(src):
    """Applies Java's \\uXXXX translation (done before lexing)."""
    def rep(m):
        if len(m.group(1)) % 2 == 0:  # the backslash is itself escaped
            return m.group(0)
        return m.group(1)[:-1] + chr(int(m.group(2), 16))
    return re.sub(r"(\\+)u+([0-9a-fA-F]{4})", rep, src)


def unescape(body):
    out = []
    i = 0
    while i < len(body):
        c = body[i]
        if c == "\\" and i + 1 < len(body):
            n = body[i + 1]
            simple = {"n": "\n", "t": "\t", "r": "\r", "b": "\b", "f": "\f",
                      "'": "'", '"': '"', "\\": "\\"}
            if n in simple:
                out.append(simple[n])
                i += 2
                continue
            m = re.match(r"[0-7]{1,3}", body[i + 1:])
            if m:
                out.append(chr(int(m.group(0), 8)))
                i += 1 + len(m.group(0))
                continue
            out.append(n)
            i += 2
            continue
        out.append(c)
        i += 1
    return "".join(out)


def java_literals(src):
    """Yields the contents of the string and char literals of one Java source."""
    src = unicode_escapes(src)
    i, n = 0, len(src)
    while i < n:
        c = src[i]
        if src.startswith("//", i):
            j = src.find("\n", i)
            i = n if j < 0 else j + 1
        elif src.startswith("/*", i):
            j = src.find("*/", i + 2)
            i = n if j < 0 else j + 2
        elif c == '"' or c == "'":
            j = i + 1
            while j < n and src[j] != c:
                j += 2 if src[j] == "\\" else 1
            yield unescape(src[i + 1:j])
            i = j + 1
        else:
            i += 1


def is_text_char(ch):
    o = ord(ch)
    return (0x20 <= o <= 0x7E or 0x3000 <= o <= 0x303F or 0x3400 <= o <= 0x9FFF
            or 0xFF00 <= o <= 0xFFEF or 0x2000 <= o <= 0x206F or 0xB7 == o)


def collect():
    chars = set(chr(c) for c in range(0x20, 0x7F))
    for base, _, files in os.walk(JAVA):
        for name in files:
            if name.endswith(".java"):
                with open(os.path.join(base, name), encoding="utf-8") as f:
                    for lit in java_literals(f.read()):
                        chars.update(ch for ch in lit if ch >= " ")
    if os.path.isdir(RES):
        for base, _, files in os.walk(RES):
            for name in files:
                path = os.path.join(base, name)
                if name.lower().endswith(SKIP_EXT) or path == OUT:
                    continue
                with open(path, "rb") as f:
                    data = f.read()
                if data[:4] == b"\x89PNG":
                    continue
                text = data.decode("utf-8", errors="ignore")
                chars.update(ch for ch in text if is_text_char(ch) and ord(ch) >= 0x80)
    # Only one UTF-16 unit per character fits readChar.
    return sorted(ch for ch in chars if ord(ch) <= 0xFFFF)


def load_font():
    for index in range(4):
        try:
            font = ImageFont.truetype(FONT_FILE, FONT_SIZE, index=index)
        except OSError:
            break
        if font.getname()[0] == FONT_FACE:
            return font
    sys.exit("font %r not found in %s (apt-get install fonts-wqy-zenhei)" % (FONT_FACE, FONT_FILE))


def render(font, ch):
    img = Image.new("1", (GLYPH_W, GLYPH_H), 0)
    draw = ImageDraw.Draw(img)
    draw.fontmode = "1"
    width = font.getlength(ch)
    x = int((GLYPH_W - width) // 2) if width < GLYPH_W else 0
    draw.text((x, Y_OFFSET), ch, font=font, fill=1)
    row_bytes = (GLYPH_W + 7) // 8
    out = bytearray()
    for y in range(GLYPH_H):
        bits = 0
        for x in range(row_bytes * 8):
            bits <<= 1
            if x < GLYPH_W and img.getpixel((x, y)):
                bits |= 1
        out += bits.to_bytes(row_bytes, "big")
    return bytes(out)


def main():
    chars = collect()
    font = load_font()
    blob = bytearray(struct.pack(">hhi", GLYPH_W, GLYPH_H, len(chars)))
    for ch in chars:
        blob += struct.pack(">H", ord(ch))
        blob += render(font, ch)
    os.makedirs(RES, exist_ok=True)
    with open(OUT, "wb") as f:
        f.write(blob)
    print("%s: %d glyphs of %dx%d, %d bytes" % (OUT, len(chars), GLYPH_W, GLYPH_H, len(blob)))


if __name__ == "__main__":
    main()
