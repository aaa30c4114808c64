#!/usr/bin/env python3
"""Writes placeholder sprites: /action/<name>.an and a blank one-colour PNG /action/<name>.p
into src/main/resources (format: top of src/main/java/unnamed/Sprite.java, /work/coord/formats.md).

Usage: python3 tools/gen_sprites.py [--kind K] [--size WxH] [--box WxH] [--actions N]
                                    [--hits 2,4] [--color RRGGBB] [--out DIR] NAME...

Kinds (one per run, every NAME gets it):
  map      map character (Actor): 24x32 frames, 16x16 hit box at the feet; actions 0-3 walk
           up/down/left/right (2 steps, looping), actions 4.. (--actions, default 5) fixed poses.
  fighter  battle fighter: 32x40, drawn from the foot point; 7 actions: 0 idle, 1 advance,
           2 return (looping), 3 attack (4 steps, hits on step 2), 4 cast/victory, 5 hurt,
           6 die (not looping).
  effect   weapon or skill effect: 32x32 from the foot point, action 0 of 6 steps, not looping,
           hits on steps 2,4 (--hits; use steps 1 .. last).
  once     one-shot like dart: 16x16 centred on its point, action 0 of 4 steps, not looping.
  emote    bubble like npc_bq: 12x12, point at its bottom-left; --actions (default 4) looping.
  icon     small looping icon like keypress: 12x12 from the bottom centre, 1 action (--actions).
  portrait dialog portrait: 64x80 from the bottom centre, --actions (default 4) looping.

Run for the engine's own sprites (from the repository root):
  python3 tools/gen_sprites.py --kind map hero npc1 mon
  python3 tools/gen_sprites.py --kind fighter hero_f mon_f
  python3 tools/gen_sprites.py --kind emote npc_bq
  python3 tools/gen_sprites.py --kind icon keypress
  python3 tools/gen_sprites.py --kind once dart spawn
  python3 tools/gen_sprites.py --kind effect 11
"""
import os
import struct
import sys
import zlib

KINDS = {
    # size, anchor, default action count
    "map": ((24, 32), "box", 5),
    "fighter": ((32, 40), "bc", 7),
    "effect": ((32, 32), "bc", 1),
    "once": ((16, 16), "c", 1),
    "emote": ((12, 12), "bl", 4),
    "icon": ((12, 12), "bc", 1),
    "portrait": ((64, 80), "bc", 4),
}
COLORS = {"map": 0x3060C0, "fighter": 0xC04040, "effect": 0xF0E060, "once": 0xE0E0E0,
          "emote": 0xFFFFFF, "icon": 0xFFD040, "portrait": 0x80A0C0}


def png(w, h, rgb):
    """A plain 8-bit RGB PNG of one colour."""
    row = b"\x00" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    raw = row * h

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def actions_for(kind, n, hits):
    """List of (steps, loop, hit step set)."""
    if kind == "map":
        return [(2, True, ()) for _ in range(max(n, 4))]
    if kind == "fighter":
        return [(2, True, ()), (2, True, ()), (2, True, ()), (4, False, tuple(hits or (2,))),
                (3, False, ()), (2, False, ()), (3, False, ())]
    if kind == "effect":
        return [(6, False, tuple(hits or (2, 4)))] * n
    if kind == "once":
        return [(4, False, tuple(hits or ()))] * n
    return [(2, True, ())] * n


def write(name, kind, size, box, n, hits, color, out):
    w, h = size
    anchor = KINDS[kind][1]
    if anchor == "box":
        ox, oy = -(w - box[0]) // 2, -(h - box[1])
    elif anchor == "bc":
        ox, oy = -w // 2, -h
    elif anchor == "c":
        ox, oy = -w // 2, -h // 2
    else:  # bl
        ox, oy = 0, -h
    acts = actions_for(kind, n, hits)
    nframes = sum(a[0] for a in acts)
    an = struct.pack(">hh", box[0] if kind == "map" else 0, box[1] if kind == "map" else 0)
    an += struct.pack(">h", nframes)
    for i in range(nframes):
        an += struct.pack(">hhhhhh", i * w, 0, w, h, ox, oy)
    an += struct.pack(">h", len(acts))
    fid = 0
    for steps, loop, hs in acts:
        an += struct.pack(">hb", steps, 1 if loop else 0)
        for s in range(steps):
            an += struct.pack(">hb", fid, 1 if s in hs else 0)
            fid += 1
    d = os.path.join(out, "action")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, name + ".an"), "wb") as f:
        f.write(an)
    with open(os.path.join(d, name + ".p"), "wb") as f:
        f.write(png(nframes * w, h, color))


def main(argv):
    kind, size, box, n, hits, color = "map", None, (16, 16), None, None, None
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
    names = []
    i = 0
    while i < len(argv):
        a = argv[i]
        if a.startswith("--"):
            v = argv[i + 1]
            i += 1
            if a == "--kind":
                kind = v
            elif a == "--size":
                size = tuple(int(x) for x in v.split("x"))
            elif a == "--box":
                box = tuple(int(x) for x in v.split("x"))
            elif a == "--actions":
                n = int(v)
            elif a == "--hits":
                hits = tuple(int(x) for x in v.split(","))
            elif a == "--color":
                color = int(v, 16)
            elif a == "--out":
                out = v
            else:
                sys.exit("unknown option " + a)
        else:
            names.append(a)
        i += 1
    if kind not in KINDS or not names:
        sys.exit(__doc__)
    size = size or KINDS[kind][0]
    n = n or KINDS[kind][2]
    color = COLORS[kind] if color is None else color
    for name in names:
        write(name, kind, size, box, n, hits, color, out)
        print("action/%s.an, action/%s.p (%s)" % (name, name, kind))


if __name__ == "__main__":
    main(sys.argv[1:])
