#!/usr/bin/env python3
"""Writes the shipped world of the game into src/main/resources (Python 3, standard library only).

One small village map in which every job of the game can be played: the ten .tbd tables, the
scripts under /script, the map /map/m1.map and its tile sheets, the placeholder images (one flat
colour each), the two music files, then the sprites (tools/gen_sprites.py) and the bitmap font
(tools/gen_font.py, which collects its characters from the sources and from the data written here).

Usage (from anywhere):  python3 tools/gen_data.py [--no-font]

The world: 青石村, one 24x30 map of 16 px tiles. The hero 石头 starts at the bottom; 小禾 joins the
party; 村长 gives the item quest (灵芝, found on a cell in the south-east corner) and heals; the
chest gives an item, equipment and money; 商人 buys and sells; 守卫 gives the kill quest (two
蝙蝠), spars (a normal battle) and opens the cave gate; 术士 shows every screen effect and turns
encounters off and on; 山大王 in the cave is the boss battle; the 史莱姆 wanders and attacks on
touch. A lost battle runs /script/end.s (back to the title).

Formats (the code wins over any note):
  .tbd tables   big-endian DataInputStream: int32 row count, then the rows field by field in the
                order the loaders read them (GameMain.loadNpcs..loadChances,
                loadScripts/loadShopData); strings are writeUTF (2-byte length, modified UTF-8).
                Each table below lists its columns in that read order.
  scripts       writeUTF(line) repeated, no count (GameMain.loadScript). A line is one opcode
                character and a comma-separated argument list (GameMain.runScriptLine).
  map           TileMap.parseMap stream, stored as Decompressor runs (count 1..255, value).
  images        plain PNG; sprites: /action/<name>.an + .p (format at the top of Sprite.java).
"""
import os
import struct
import subprocess
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
TOOLS = os.path.join(ROOT, "tools")

# =====================================================================================
# Binary writers
# =====================================================================================


def utf(s):
    """DataOutputStream.writeUTF: 2-byte length, then Java's modified UTF-8."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:  # U+0000 is written as C0 80
            b += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        elif c < 0x10000:
            b += bytes([0xE0 | c >> 12, 0x80 | (c >> 6) & 0x3F, 0x80 | c & 0x3F])
        else:
            raise ValueError("character outside the BMP: %r" % ch)
    assert len(b) < 65536
    return struct.pack(">H", len(b)) + bytes(b)


def int_list(v):
    """A comma list of ints as the loaders split it; None is the literal "null"."""
    if v is None:
        return "null"
    assert len(v) > 0, "an empty list must be written as None (\"null\")"
    return ",".join(str(x) for x in v)


PACK = {
    "b": lambda v: struct.pack(">b", v),    # readByte
    "h": lambda v: struct.pack(">h", v),    # readShort
    "i": lambda v: struct.pack(">i", v),    # readInt
    "s": utf,                               # readUTF
    "l": lambda v: utf(int_list(v)),        # readUTF of "a,b,c" (or "null")
}


def table(columns, rows):
    """int32 count, then each row packed column by column."""
    out = struct.pack(">i", len(rows))
    for row in rows:
        assert len(row) == len(columns), (columns, row)
        for (name, kind), value in zip(columns, row):
            out += PACK[kind](value)
    return out


# =====================================================================================
# /script.tbd: the script variables (GameMain.loadScripts: int32 n, n x UTF name)
# The engine itself writes KEY (op ','), CHOICE (choice menu), ISMISSION (quest check),
# POSX/POSY (op '?'), LV (op 'D') and MONEY (op 'E'); the rest are this world's story flags.
# All start at 0 on a new game and are saved with the game.
# =====================================================================================
VARIABLES = [
    "KEY", "CHOICE", "ISMISSION", "POSX", "POSY", "LV", "MONEY",
    "INTRO",    # 1 once the opening has been shown
    "CHEST",    # 1 once the chest is opened
    "JOINED",   # 1 once 小禾 has joined the party
    "GATE",     # 1 once the guard has opened the cave gate
    "Q1",       # quest 0 (灵芝): 0 not taken, 1 taken, 2 done
    "Q2",       # quest 1 (蝙蝠): 0 not taken, 1 taken, 2 done
    "HERB",     # 1 once the 灵芝 cell has been stepped on
    "BOSS",     # 1 once 山大王 is beaten
    "LUCK",     # the fortune teller's random roll
]

# =====================================================================================
# /npc.tbd: map characters (GameMain.loadNpcs). Actor(NpcData) takes: name; birthplace = the
# animation /action/<anim>.an; location = the image /action/<image>.p; kind (0 hero, 1 talks,
# 2 wandering monster, ...); reserved = the talk script ("" none) run as "/script" + name;
# spiritRoot = pushState, the state a kind-2 monster switches to when it touches the hero
# (15 = battle). Row 0 is the hero; row r is also party role r (op 0x15 finds the map sprite
# by this name), so 小禾 is row 1.
# =====================================================================================
NPC_COLUMNS = [("id", "h"), ("name", "s"), ("birthplace", "s"), ("location", "s"), ("kind", "b"),
               ("reserved", "s"), ("spiritRoot", "b")]
NPCS = [
    # id name      anim        image       kind  script          pushState
    (0, "石头",   "hero",     "hero",     0,    "",             0),
    (1, "小禾",   "xiaohe",   "xiaohe",   1,    "/xiaohe.s",    0),
    (2, "村长",   "elder",    "elder",    1,    "/elder.s",     0),
    (3, "商人",   "merchant", "merchant", 1,    "/merchant.s",  0),
    (4, "宝箱",   "chest",    "chest",    1,    "/chest.s",     0),
    (5, "守卫",   "guard",    "guard",    1,    "/guard.s",     0),
    (6, "术士",   "mage",     "mage",     1,    "/mage.s",      0),
    (7, "山大王", "shanwang", "shanwang", 1,    "/boss.s",      0),
    (8, "史莱姆", "slime",    "slime",    2,    "",             15),
]

# =====================================================================================
# /fightnpc.tbd (GameMain.loadFightNpcs). Rows 0-3 are the party roles (id = row); only
# roles 0 and 1 ever join (fight_head/fight_name hold two portraits, picked by id). The other
# rows are monsters: BattleScene picks them by row from the '$' pool and the boss op, and
# scales them by level with lvup row `growthId`. weapon: a weapon sprite ("null" for none; with
# one the hero strikes from afar with magic attack). skillChance: percent to cast skillId.
# =====================================================================================
FIGHT_COLUMNS = [("id", "h"), ("name", "s"), ("growthId", "h"), ("weapon", "s"), ("hp", "i"),
                 ("mp", "h"), ("attack", "h"), ("defense", "h"), ("magicAttack", "h"),
                 ("magicDefense", "h"), ("speed", "h"), ("critical", "h"), ("animation", "s"),
                 ("image", "s"), ("palette", "s"), ("skillChance", "h"), ("skillId", "h")]
FIGHTERS = [
    # id name     type weapon  hp   mp  atk def matk mdef spd crit anim/image/palette      chance skill
    (0, "石头",   0, "null", 120, 30, 22, 8, 10, 6, 20, 5, "hero_f", "hero_f", "hero_f", 0, 0),
    (1, "小禾",   1, "orb",   90, 60, 10, 5, 24, 10, 18, 5, "xiaohe_f", "xiaohe_f", "xiaohe_f", 0, 0),
    (2, "路人甲", 0, "null", 100, 20, 15, 5, 10, 5, 15, 0, "hero_f", "hero_f", "hero_f", 0, 0),
    (3, "路人乙", 0, "null", 100, 20, 15, 5, 10, 5, 15, 0, "hero_f", "hero_f", "hero_f", 0, 0),
    (4, "史莱姆", 2, "null",  40,  0, 14, 3,  5, 2, 12, 0, "slime_f", "slime_f", "slime_f", 0, 0),
    (5, "蝙蝠",   2, "null",  30, 20, 12, 2, 14, 4, 22, 5, "bat_f", "bat_f", "bat_f", 30, 5),
    (6, "山大王", 3, "null", 220, 60, 26, 8, 20, 8, 16, 10, "boss_f", "boss_f", "boss_f", 30, 6),
]
MONSTER_SLIME, MONSTER_BAT, MONSTER_BOSS = 4, 5, 6

# =====================================================================================
# /lvup.tbd (GameMain.loadLevelUps): what a class gains per level (levelUp; monsters:
# base + gain * (level-1)), and equipKinds = the equipment kinds (EquipData.kind) it may wear.
# Kinds: 0 anyone, 1 swordsman, 2 magician. Row 3 gains nothing: the boss fights at level -1,
# which applies one negative step, so its base stats stay as they are.
# =====================================================================================
LVUP_COLUMNS = [("skipped", "h"), ("skippedText", "s"), ("speed", "h"), ("attack", "h"),
                ("defense", "h"), ("magicAttack", "h"), ("magicDefense", "h"), ("hp", "h"),
                ("mp", "h"), ("crit", "h"), ("equipKinds", "l")]
LVUPS = [
    # -  name    spd atk def matk mdef hp  mp crit kinds
    (0, "剑士", 1, 3, 2, 1, 1, 20, 5, 1, [0, 1]),
    (1, "法师", 1, 1, 1, 3, 2, 12, 10, 1, [0, 2]),
    (2, "怪物", 1, 2, 1, 2, 1, 10, 2, 0, [0]),
    (3, "头目", 0, 0, 0, 0, 0, 0, 0, 0, [0]),
]

# =====================================================================================
# /skill.tbd (GameMain.loadSkills); id = row. type: 0 physical, 1 magic (aimed at enemies),
# 2 heal, 3 buff, 4 revive. BattleScene hard-wires some rows: items play the effect of row 19;
# a type-3 buff works only as rows 29/30 (defence) or 31-33 (crit). Rows nobody learns are
# filled with UNUSED_SKILL. Row 0 upgrades into row 1 after two uses (+3 progress per use).
# =====================================================================================
SKILL_COLUMNS = [("id", "h"), ("name", "s"), ("type", "h"), ("targetAll", "h"),
                 ("baseAmount", "h"), ("mana", "h"), ("percent", "h"), ("description", "s"),
                 ("effectAnimation", "s"), ("effectImage", "s"), ("effectPalette", "s"),
                 ("attribute", "h"), ("nextSkillId", "h"), ("progressNeeded", "h")]
SKILLS = {
    # row: (name, type, all, base, mana, percent, description, effect sprite, attribute, next, progress)
    0: ("斩击", 0, 0, 10, 5, 100, "挥剑斩向一个敌人。", "fx_slash", 1, 1, 6),
    1: ("破空斩", 0, 0, 25, 8, 120, "斩击练成后的强力剑招。", "fx_slash2", 1, -1, 0),
    2: ("火球术", 1, 1, 12, 10, 100, "火球落向全体敌人。", "fx_fire", 4, -1, 0),
    3: ("回春术", 2, 0, 30, 8, 50, "为一名同伴回复生命。", "fx_heal", 2, -1, 0),
    4: ("还魂术", 4, 0, 0, 15, 0, "让倒下的同伴复活。", "fx_revive", 3, -1, 0),
    5: ("暗影弹", 1, 0, 8, 5, 100, "蝙蝠吐出的暗影。", "fx_dark", 0, -1, 0),
    6: ("地裂", 0, 1, 10, 10, 80, "震裂大地攻击全体。", "fx_quake", 5, -1, 0),
    19: ("药效", 2, 0, 0, 0, 0, "道具使用时的效果。", "fx_item", 0, -1, 0),
    29: ("铁壁", 3, 0, 0, 6, 50, "三回合内防御提升一半。", "fx_buff", 5, -1, 0),
}
UNUSED_SKILL = ("未用", 0, 0, 0, 0, 0, "未用的技能。", "fx_slash", 0, -1, 0)
SKILL_SLASH, SKILL_FIRE, SKILL_HEAL, SKILL_REVIVE, SKILL_GUARD = 0, 2, 3, 4, 29

# =====================================================================================
# /equip.tbd (GameMain.loadEquips); id = row. setEquip: the set row a piece belongs to
# (0 none, so row 0 is never a set). type: 0-3 like slot, 4 = a set row, whose own stats are
# the bonus added once every piece is worn and whose description lists its pieces' rows.
# kind: who may wear it (lvup equipKinds). slot: 0 weapon, 1 clothes, 2 shoes, 3 accessory.
# =====================================================================================
EQUIP_COLUMNS = [("id", "h"), ("name", "s"), ("setEquip", "h"), ("type", "h"),
                 ("requiredLevel", "h"), ("kind", "h"), ("slot", "h"), ("hp", "h"), ("mp", "h"),
                 ("attack", "h"), ("defense", "h"), ("magicAttack", "h"), ("magicDefense", "h"),
                 ("speed", "h"), ("crit", "h"), ("price", "i"), ("description", "s")]
EQUIPS = [
    # id name      set type lv kind slot hp  mp atk def matk mdef spd crit price description
    (0, "木剑",     0, 0, 1, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 60, "练习用的木剑。"),
    (1, "布衣",     0, 1, 1, 0, 1, 10, 0, 0, 3, 0, 0, 0, 0, 40, "粗布缝的衣服。"),
    (2, "草鞋",     0, 2, 1, 0, 2, 0, 0, 0, 0, 0, 0, 2, 0, 30, "走路轻快。"),
    (3, "护身符",   0, 3, 1, 0, 3, 0, 5, 0, 0, 0, 3, 0, 0, 50, "庙里求来的护身符。"),
    (4, "青锋剑",   8, 0, 1, 1, 0, 0, 0, 8, 0, 0, 0, 0, 2, 150, "青锋套装之一。"),
    (5, "青锋甲",   8, 1, 1, 0, 1, 20, 0, 0, 5, 0, 0, 0, 0, 120, "青锋套装之一。"),
    (6, "青锋靴",   8, 2, 1, 0, 2, 0, 0, 0, 1, 0, 0, 3, 0, 100, "青锋套装之一。"),
    (7, "千斤巨剑", 0, 0, 10, 1, 0, 0, 0, 30, 0, 0, 0, -2, 5, 500, "十级才能挥动的巨剑。"),
    (8, "青锋套装", 0, 4, 1, 0, 0, 0, 0, 10, 5, 0, 0, 0, 5, 0, "4,5,6"),
    (9, "桃木杖",   0, 0, 1, 2, 0, 0, 10, 0, 0, 8, 2, 0, 0, 80, "法师用的木杖。"),
]
EQ_WOODSWORD, EQ_AMULET, EQ_SWORD, EQ_BOOTS, EQ_HEAVY, EQ_STAFF = 0, 3, 4, 6, 7, 9

# =====================================================================================
# /item.tbd (GameMain.loadItems); rows by position. kind: 0 restores hp/mp, 1 revives (and
# is refused outside battle), 2 quest item (no effect). scope: 0 one member, 1 whole party.
# =====================================================================================
ITEM_COLUMNS = [("skipped", "h"), ("name", "s"), ("kind", "h"), ("scope", "h"), ("hp", "h"),
                ("hpPercent", "h"), ("mp", "h"), ("mpPercent", "h"), ("price", "i"), ("text", "s")]
ITEMS = [
    # -  name      kind scope hp hp% mp mp% price text
    (0, "止血草",   0, 0, 50, 0, 0, 0, 20, "常见的草药。"),
    (1, "回气丹",   0, 0, 0, 0, 30, 0, 30, "恢复法力的丹药。"),
    (2, "百花露",   0, 1, 40, 10, 0, 0, 60, "全队都能喝一口。"),
    (3, "还魂香",   1, 0, 0, 0, 0, 0, 100, "让倒下的同伴复活，只能在战斗中使用。"),
    (4, "灵芝",     2, 0, 0, 0, 0, 0, 0, "村长要的灵芝。"),
]
IT_HERB, IT_ELIXIR, IT_DEW, IT_INCENSE, IT_LINGZHI = 0, 1, 2, 3, 4

# =====================================================================================
# /mission.tbd (GameMain.loadMissions). type 1: requirements are {item row, count} pairs
# held in the bag; type 2: {monster row, kills} pairs. Rewards: exp to every member, gold,
# equipment rows (one each) and {item row, count} pairs. The reward takes the required rows
# out of the consumables bag for either type, so the kill target (蝙蝠, row 5) is kept outside
# the item rows (0-4).
# =====================================================================================
MISSION_COLUMNS = [("skipped", "h"), ("name", "s"), ("type", "h"), ("info", "s"),
                   ("requirements", "l"), ("rewardExp", "i"), ("rewardGold", "i"),
                   ("rewardEquips", "l"), ("rewardItems", "l")]
MISSIONS = [
    (0, "寻找灵芝", 1, "村长需要一株灵芝。据说长在村子东南角。", [IT_LINGZHI, 1], 60, 100,
     [EQ_AMULET], [IT_HERB, 3]),
    (1, "清除蝙蝠", 2, "守卫请你消灭两只蝙蝠。", [MONSTER_BAT, 2], 80, 150,
     [EQ_BOOTS], [IT_DEW, 1]),
]

# =====================================================================================
# /getchance.tbd: the loot table (BattleScene.dropLoot): monster row, level tier
# ((level-1)/5), {item row, percent} pairs, {equip row, percent} pairs (for the boss: weights,
# one piece always drops), gold.
# =====================================================================================
CHANCE_COLUMNS = [("id", "h"), ("mapId", "h"), ("itemDrops", "l"), ("equipmentDrops", "l"),
                  ("gold", "h")]
CHANCES = [
    (MONSTER_SLIME, 0, [IT_HERB, 50], [1, 10], 15),
    (MONSTER_BAT, 0, [IT_ELIXIR, 40], [2, 10], 20),
    (MONSTER_BOSS, 0, [IT_DEW, 100], [EQ_HEAVY, 100], 200),
]

# =====================================================================================
# /gameshop.tbd (GameMain.loadShopData): short (skipped), stock list. Op '!' category,row:
# category 0 sells equip rows, any other category item rows.
# =====================================================================================
SHOP_COLUMNS = [("skipped", "h"), ("stock", "l")]
SHOPS = [
    (0, [0, 1, 2, 3, 5, 9]),     # row 0: equipment
    (1, [0, 1, 2, 3]),           # row 1: items
]

# =====================================================================================
# Script language (GameMain.runScriptLine): one opcode character, then arguments separated
# by ASCII commas (so text uses the full-width '，'). Int arguments may name a variable.
# Conditions are VAR<op>VALUE with op one of < = > ! ] (>=) [ (<=), no spaces.
# =====================================================================================


def _args(*a):
    out = []
    for v in a:
        if v is None:
            out.append("")
        elif v is True:
            out.append("true")
        elif v is False:
            out.append("false")
        else:
            s = str(v)
            assert "," not in s, "ASCII comma inside a script argument: %r" % s
            out.append(s)
    return ",".join(out)


def IF(cond, block=0):          # 0x00: skip to ENDIF(block) unless cond holds (no else)
    return "\x00" + _args(cond, block)


def ENDIF(block=0):             # 0x01: end of an IF block
    return "\x01" + (str(block) if block else "")


END = "\x02"                    # 0x02: end the script


def SET(expr):                  # 0x03: VAR=value, VAR=a+b (+ - * / %)
    return "\x03" + expr


def LOADING(banner):            # 0x04: loading screen; banner = place name (also the save name)
    return "\x04" + _args(banner)


ENTER = "\x05"                  # 0x05: loading done (puts back a loaded game's place), state 5


def MAP(name):                  # 0x09: load "/map" + name
    return "\x09" + _args(name)


def ADD(name, row, direction, x, y, image=None):   # 0x0A: map sprite from an npc.tbd row
    return "\x0a" + _args(name, row, direction, image, x, y)


def HERO(x, y, direction):      # 0x0B: place the hero (and followers), camera follows
    return "\x0b" + _args(x, y, direction)


def MOVE(name, direction, ms, loop=False):    # 0x0C: walk a sprite; the script waits
    return "\x0c" + _args(name, direction, ms, loop)


def SAY(who, text, portrait=None, action=0, right=False, emote=-1):
    """0x0E: dialogue box; who "主角" is the hero; portrait = sprite shown beside the box
    (right = on the right, mirrored); emote = npc_bq action over the speaker, -1 none."""
    return "\x0e" + _args(who, text, portrait, action, right, emote)


def FADE(fade_in, bars=False):  # 0x0F: wipe out (false) or in (true); bars = keep letterbox
    return "\x0f" + _args(fade_in, bars)


def PAGE(image, text):          # 0x10: story page (image /ui/<image>.p above typed text)
    return "\x10" + _args(image, text)


def CELL(col, row, script):     # 0x11: stepping on the cell runs the script ("" removes it)
    return "\x11" + _args(col, row, script)


def MSG(text, ms=0):            # 0x12: message box; 0 = wait for a key
    return "\x12" + _args(text, ms)


def REMOVE(name):               # 0x13: remove the sprites of that name
    return "\x13" + _args(name)


def CARD(black, title, text):   # 0x14: text card (title and line over the map or black)
    return "\x14" + _args(black, title, text)


def PARTY(role, join):          # 0x15: role joins (the map sprite of its name follows) or leaves
    return "\x15" + _args(role, join)


def LEARN(role, skill, notify=False):         # 0x16
    return "\x16" + _args(role, skill, notify)


def EQUIP(role, equip):         # 0x18: wear an equip row (taken from the bag if there)
    return "\x18" + _args(role, equip)


def ITEM(item, count):          # 0x19: give items (count <= 0 takes)
    return "\x19" + _args(item, count)


def GEAR(equip, count):         # 0x1A: give equipment
    return "\x1a" + _args(equip, count)


def MONEY(amount):              # 0x1B: give money
    return "\x1b" + _args(amount)


def QUEST(quest, main):         # 0x1C: accept a quest (main = listed first, 主线)
    return "\x1c" + _args(quest, main)


def QUEST_DONE(quest):          # 0x1D: rewards, takes the required items, drops the quest
    return "\x1d" + _args(quest)


def QUEST_CHECK(quest):         # 0x1F: ISMISSION = 1 if the quest can be handed in
    return "\x1f" + _args(quest)


def CHOICE(script, *options):   # ' ': menu; confirm sets CHOICE and runs script, back cancels
    return " " + _args(script, *options)


def SHOP_BUY(category, row):    # '!': shop (0 equipment / 1 items) with gameshop row
    return "!" + _args(category, row)


def SHOP_SELL(which):           # '"': sell 0 equipment / 1 items
    return '"' + _args(which)


def ENEMY_LEVEL(low, high):     # '#': random enemy level from low to high-1
    return "#" + _args(low, high)


def ENEMY_POOL(*rows):          # '$': fightnpc rows random enemies are drawn from
    return "$" + _args(*rows)


BATTLE = "%"                    # '%': normal battle; a win or escape goes on with the next line


def BATTLE_BG(image):           # '&': battle background /ui/<image>.p
    return "&" + _args(image)


def BOSS(row, exp, ai, start_script, victory_script, count):
    """'\\'': boss battle (no escape): fightnpc row, exp, AI pattern (0 = its own skill),
    scripts run when it starts and when it is won, number of enemies (the others from the pool)."""
    return "'" + _args(row, exp, ai, start_script, victory_script, count)


RESET = "("                     # '(': back to the title menu


def WAIT(frames):               # '.'
    return "." + _args(frames)


def SHAKE(frames, pixels):      # '/': shake the map
    return "/" + _args(frames, pixels)


def FLASH(frames):              # '0': white flashes
    return "0" + _args(frames)


HEAL = "1"                      # '1': everyone's hp and mp to the maximum


def ANIM(name, action, loops, after):   # '3': play an action; after = direction, -1 removes it
    return "3" + _args(name, action, loops, after)


def OPEN_CELL(col, row):        # '5': make a blocked cell walkable
    return "5" + _args(col, row, True)


def PAN(dx, dy, step, from_hero):       # '6': camera pan by (dx,dy); the script waits
    return "6" + _args(dx, dy, step, from_hero)


CAMERA_HERO = "7"               # '7': camera back on the hero


def RAIN(on, lightning):        # ':': rain, with random lightning flashes
    return ":" + _args(on, lightning)


def WALK_HERO(direction, ms):   # ';': the hero walks; the script waits
    return ";" + _args(direction, ms, False)


ENCOUNTERS_OFF = "<"            # '<': monsters stop chasing and touching starts no battle
ENCOUNTERS_ON = "="             # '='


def SUNLIGHT(on):               # '>': sunlight overlay /yangguang.png
    return ">" + _args(on)


def BLACK(on):                  # '@': black screen
    return "@" + _args(on)


def CAMERA_ON(name):            # 'A': camera on a sprite
    return "A" + _args(name)


def WHITE(on):                  # 'B': white screen
    return "B" + _args(on)


def RANDOM(var, low, high):     # 'C': var = random from low to high-1
    return "C" + _args(var, low, high)


GET_LV = "D"                    # 'D': LV = level of the first party member
GET_MONEY = "E"                 # 'E': MONEY = money


def ADD_KEY(n):                 # ',': KEY += n
    return "," + _args(n)


# ---------------------------------------------------------------- the map and where things stand
TILE = 16
# Legend: '.' grass, '=' path, '#' wall, '~' water, 'D' cave gate (blocked until the guard opens
# it with op '5'), 'T' grass under a tree top (walkable; the top is drawn over the sprites).
MAP_ROWS = [
    "########################",   # 0
    "#......................#",   # 1   the cave: 山大王
    "#......................#",   # 2
    "#......................#",   # 3
    "#......................#",   # 4
    "###########DD###########",   # 5   the gate
    "#..........==..........#",   # 6
    "#..........==..........#",   # 7
    "#..........==..........#",   # 8
    "#..........==..........#",   # 9
    "#..........==...~~~~~..#",   # 10
    "#..........==...~~~~~..#",   # 11
    "#..........==...~~~~~..#",   # 12
    "#..........==...~~~~~..#",   # 13
    "#..........==..........#",   # 14
    "#..........==..........#",   # 15
    "#..........==..........#",   # 16
    "#..........==..........#",   # 17
    "#...TTTTT..==..........#",   # 18
    "#..........==..........#",   # 19
    "#..........==..........#",   # 20
    "#..........==..........#",   # 21
    "#..........==..........#",   # 22
    "#..........==..........#",   # 23
    "#..........==..........#",   # 24
    "#..........==..........#",   # 25
    "#..........==..........#",   # 26
    "#..........==..........#",   # 27   灵芝 cell at column 21
    "#..........==..........#",   # 28
    "########################",   # 29
]
# Tile sheets in map order (the map names "x.png", TileMap loads "/map/x.p"); each a flat colour.
SHEETS = [("grass", 0x4A9A3A), ("wall", 0x6E6E6E), ("water", 0x2A5ACA), ("path", 0xC8B078),
          ("tree", 0x1E5A1E), ("door", 0x7A4A20)]
# legend char: (lower sheet, upper sheet or None, blocked, upper drawn over sprites)
LEGEND = {
    ".": (0, None, False, False),
    "=": (3, None, False, False),
    "#": (1, None, True, False),
    "~": (2, None, True, False),
    "D": (5, None, True, False),
    "T": (0, 4, False, True),
}
GATE_CELLS = [(11, 5), (12, 5)]
HERB_CELL = (21, 27)

# Places (pixels: top-left of the 16x16 hit box). Talking needs the hero within 20 px.
HERO_START = (184, 440)
PLACES = {
    "小禾": (120, 320), "村长": (96, 128), "商人": (320, 240), "宝箱": (48, 256),
    "守卫": (216, 104), "术士": (56, 416), "山大王": (184, 40), "史莱姆": (320, 352),
}

# ---------------------------------------------------------------- scripts


def add(name, row, direction=1):
    x, y = PLACES[name]
    return ADD(name, row, direction, x, y)


SCRIPTS = {}

# The map script: runs on a new game and again when a saved game is loaded (which then puts
# the hero back where it was saved at ENTER), so everything that changes is guarded by flags.
SCRIPTS["start.s"] = [
    LOADING("青石村"),
    MAP("/m1.map"),
    add("小禾", 1),
    add("村长", 2),
    add("商人", 3),
    IF("CHEST=0", 1), add("宝箱", 4), ENDIF(1),
    add("守卫", 5, 2),
    add("术士", 6, 3),
    IF("BOSS=0", 2), add("山大王", 7), ENDIF(2),
    add("史莱姆", 8),
    IF("HERB=0", 3), CELL(HERB_CELL[0], HERB_CELL[1], "/herb.s"), ENDIF(3),
    IF("GATE=1", 4), OPEN_CELL(*GATE_CELLS[0]), OPEN_CELL(*GATE_CELLS[1]), ENDIF(4),
    ENEMY_LEVEL(1, 3),
    ENEMY_POOL(MONSTER_SLIME, MONSTER_BAT),
    BATTLE_BG("fightbg01"),
    HERO(HERO_START[0], HERO_START[1], 0),
    # a loaded game: the roster is back, make 小禾's sprite follow again
    IF("JOINED=1", 5), PARTY(1, False), PARTY(1, True), ENDIF(5),
    ENTER,
    # a new game: the opening
    IF("INTRO=0", 6),
    SET("INTRO=1"),
    LEARN(0, SKILL_SLASH), LEARN(0, SKILL_GUARD),
    LEARN(1, SKILL_FIRE), LEARN(1, SKILL_HEAL), LEARN(1, SKILL_REVIVE),
    BLACK(True),
    PAGE("story1", "青石村背靠青山。山洞里住着一个山大王，常常下山抢粮。少年石头决定为村子除害。"),
    FADE(True),
    CARD(False, "第一章", "青石村"),
    WALK_HERO(0, 300),
    SAY("主角", "今天就去山洞找山大王！先和村里人打个招呼吧。", "face_hero", 0, False, -1),
    GEAR(EQ_WOODSWORD, 1), EQUIP(0, EQ_WOODSWORD),
    MONEY(100),
    MSG("左软键打开菜单。走近村民按确定键对话。"),
    ENDIF(6),
]

# 小禾 joins the party (choice menu).
SCRIPTS["xiaohe.s"] = [
    SAY("小禾", "石头哥，你要去山洞找山大王吗？带上我吧！", "face_xiaohe", 0, False, 0),
    CHOICE("/xiaohe2.s", "一起走吧", "再等等"),
]
SCRIPTS["xiaohe2.s"] = [
    IF("CHOICE=0", 1),
    SAY("小禾", "太好了！我会火球术和回春术。", "face_xiaohe", 1, True, -1),
    PARTY(1, True),
    SET("JOINED=1"),
    GEAR(EQ_STAFF, 1), EQUIP(1, EQ_STAFF),
    MSG("小禾加入了队伍。"),
    END,
    ENDIF(1),
    SAY("小禾", "那我在这里等你。", "face_xiaohe", 0, False, -1),
]

# 村长: the item quest (accept, check, reward), a heal.
SCRIPTS["elder.s"] = [
    IF("Q1=0", 1),
    SAY("村长", "年轻人，村里有人病了，需要一株灵芝。", "face_elder", 0, False, 0),
    SAY("主角", "我这就去找！", "face_hero", 0, True, -1),
    QUEST(0, True),
    SET("Q1=1"),
    MSG("接受任务：寻找灵芝"),
    END,
    ENDIF(1),
    IF("Q1=1", 2),
    QUEST_CHECK(0),
    IF("ISMISSION=1", 3),
    SAY("村长", "这正是我要的灵芝！多谢了，这些你拿着。", "face_elder", 1, False, 0),
    QUEST_DONE(0),
    SET("Q1=2"),
    END,
    ENDIF(3),
    SAY("村长", "灵芝据说长在村子东南角。", "face_elder", 0, False, 0),
    END,
    ENDIF(2),
    SAY("村长", "多亏了你，病人好多了。来，我给你们疗伤。", "face_elder", 0, False, 0),
    HEAL,
    MSG("全队的生命和法力都恢复了。"),
]

# The 灵芝 cell (set by start.s with op 0x11).
SCRIPTS["herb.s"] = [
    CELL(HERB_CELL[0], HERB_CELL[1], ""),
    SET("HERB=1"),
    SHAKE(10, 2),
    WAIT(10),
    MSG("草丛里有东西在发光……"),
    ITEM(IT_LINGZHI, 1),
]

# The chest: an item, equipment and money, then it opens and disappears.
SCRIPTS["chest.s"] = [
    SAY("主角", "一个旧宝箱，打开看看。", None, 0, False, -1),
    SET("CHEST=1"),
    ANIM("宝箱", 4, 2, -1),
    ITEM(IT_HERB, 3),
    ITEM(IT_INCENSE, 1),
    GEAR(EQ_SWORD, 1),
    MONEY(200),
]

# 商人: buy and sell.
SCRIPTS["merchant.s"] = [
    GET_MONEY,
    IF("MONEY<50", 1),
    SAY("商人", "客官手头有点紧啊，卖点东西给我吧。", "face_merchant", 0, False, 0),
    ENDIF(1),
    SAY("商人", "客官要点什么？", "face_merchant", 0, False, 0),
    CHOICE("/shop.s", "买装备", "买道具", "卖装备", "卖道具"),
]
SCRIPTS["shop.s"] = [
    IF("CHOICE=0", 1), SHOP_BUY(0, 0), END, ENDIF(1),
    IF("CHOICE=1", 2), SHOP_BUY(1, 1), END, ENDIF(2),
    IF("CHOICE=2", 3), SHOP_SELL(0), END, ENDIF(3),
    SHOP_SELL(1),
]

# 守卫: the kill quest, a sparring battle, the cave gate.
SCRIPTS["guard.s"] = [
    IF("Q2=0", 1),
    SAY("守卫", "村外蝙蝠成灾，帮我消灭两只蝙蝠吧！", "face_guard", 0, False, 0),
    QUEST(1, False),
    SET("Q2=1"),
    MSG("接受任务：清除蝙蝠"),
    ENDIF(1),
    IF("Q2=1", 2),
    QUEST_CHECK(1),
    IF("ISMISSION=1", 3),
    SAY("守卫", "干得好！这是给你的报酬。", "face_guard", 0, False, 0),
    QUEST_DONE(1),
    SET("Q2=2"),
    ENDIF(3),
    ENDIF(2),
    SAY("守卫", "还有什么事？", "face_guard", 0, False, 0),
    CHOICE("/guard2.s", "切磋一下", "打开洞门", "没事"),
]
SCRIPTS["guard2.s"] = [
    IF("CHOICE=0", 1),
    SAY("守卫", "我笼子里养了几只蝙蝠，你来试试！", "face_guard", 0, False, 0),
    ENEMY_POOL(MONSTER_BAT),
    BATTLE,
    ENEMY_POOL(MONSTER_SLIME, MONSTER_BAT),
    SAY("守卫", "身手不错！", "face_guard", 0, False, 0),
    END,
    ENDIF(1),
    IF("CHOICE=1", 2),
    IF("GATE=1", 3),
    SAY("守卫", "洞门已经开了。", "face_guard", 0, False, 0),
    END,
    ENDIF(3),
    SAY("守卫", "山大王就在洞里，千万小心！", "face_guard", 0, False, 0),
    MOVE("守卫", 3, 240),
    OPEN_CELL(*GATE_CELLS[0]), OPEN_CELL(*GATE_CELLS[1]),
    SET("GATE=1"),
    SHAKE(16, 3),
    WAIT(16),
    MSG("洞门打开了。"),
    ENDIF(2),
]

# 术士: every screen effect, encounters off/on, a fortune.
SCRIPTS["mage.s"] = [
    ADD_KEY(1),
    IF("KEY=1", 1),
    SAY("术士", "我会一些小法术，想见识一下吗？", "face_mage", 0, False, 0),
    ENDIF(1),
    CHOICE("/magic.s", "淡入淡出", "闪光震动", "镜头移动", "风雨雷电", "阳光普照", "雨过天晴",
           "黑白世界", "驱散怪物", "召回怪物", "占卜"),
]
SCRIPTS["magic.s"] = [
    IF("CHOICE=0", 1), FADE(False), BLACK(True), WAIT(15), FADE(True), END, ENDIF(1),
    IF("CHOICE=1", 2), FLASH(6), WAIT(10), SHAKE(20, 4), WAIT(20), END, ENDIF(2),
    IF("CHOICE=2", 3), PAN(0, -240, 6, True), WAIT(20), PAN(0, 240, 6, False), CAMERA_HERO, END,
    ENDIF(3),
    IF("CHOICE=3", 4), SUNLIGHT(False), RAIN(True, True), MSG("天色突变，风雨雷电！"), END, ENDIF(4),
    IF("CHOICE=4", 5), RAIN(False, False), SUNLIGHT(True), MSG("阳光普照。"), END, ENDIF(5),
    IF("CHOICE=5", 6), RAIN(False, False), SUNLIGHT(False), END, ENDIF(6),
    IF("CHOICE=6", 7), BLACK(True), WAIT(30), BLACK(False), WHITE(True), WAIT(30), WHITE(False),
    END, ENDIF(7),
    IF("CHOICE=7", 8), ENCOUNTERS_OFF, MSG("怪物不会再来找你了。"), END, ENDIF(8),
    IF("CHOICE=8", 9), ENCOUNTERS_ON, MSG("怪物又出来了。"), END, ENDIF(9),
    RANDOM("LUCK", 0, 3),
    GET_LV,
    IF("LUCK=0", 10), SAY("术士", "大吉！", "face_mage", 1, False, 0), ENDIF(10),
    IF("LUCK=1", 11), SAY("术士", "中吉。", "face_mage", 1, False, 0), ENDIF(11),
    IF("LUCK=2", 12), SAY("术士", "小吉。", "face_mage", 1, False, 0), ENDIF(12),
    IF("LV<3", 13), SAY("术士", "你还太弱，多和怪物练练再去山洞。", "face_mage", 1, False, 0), ENDIF(13),
]

# 山大王: the boss battle with a start and a victory script.
SCRIPTS["boss.s"] = [
    CAMERA_ON("山大王"),
    SAY("山大王", "哪来的毛头小子，敢闯我的山洞！", "face_boss", 0, False, 0),
    CAMERA_HERO,
    SAY("主角", "我是来为村子除害的！", "face_hero", 0, True, -1),
    BATTLE_BG("fightbg02"),
    ENEMY_POOL(MONSTER_BAT),
    BOSS(MONSTER_BOSS, 150, 0, "/bossstart.s", "/bosswin.s", 2),
    BATTLE_BG("fightbg01"),
    ENEMY_POOL(MONSTER_SLIME, MONSTER_BAT),
    SET("BOSS=1"),
    FLASH(4),
    REMOVE("山大王"),
    CARD(False, "山大王被打败了", "青石村恢复了平静"),
]
SCRIPTS["bossstart.s"] = [
    SAY("山大王", "小的们，给我上！", "face_boss", 0, False, -1),
]
SCRIPTS["bosswin.s"] = [
    SAY("山大王", "好汉饶命！我再也不敢了……", "face_boss", 1, False, -1),
]

# A lost battle.
SCRIPTS["end.s"] = [
    CARD(True, "胜败乃兵家常事", "请重新来过"),
    RESET,
]

# ---------------------------------------------------------------- images

# (path under resources, width, height, colour 0xRRGGBB, alpha 0-255). Sizes: /work/coord/images.md
# and the drawing code (DrawUtil.drawFrame corner 10 -> 3x3 cells, digit strips 11 cells, ...).
IMAGES = [
    ("ui/kuang_1.p", 30, 30, 0x8A6A3A, 255),
    ("ui/kuang_2.p", 30, 30, 0x8A6A3A, 255),
    ("ui/kuang_3.p", 14, 14, 0x5A2A0E, 255),
    ("ui/cover.p", 240, 320, 0x24304A, 255),
    ("ui/word.p", 97, 153, 0xD0B060, 255),
    ("ui/word2.p", 13, 17, 0xF0D070, 255),
    ("ui/gamemenu_top.p", 106, 106, 0x3A2A1A, 255),
    ("ui/gamemenu_top2.p", 120, 20, 0xA08040, 255),
    ("ui/gamemenu_top3.p", 22, 22, 0xF0E090, 255),
    ("ui/gamemenu_top4.p", 80, 60, 0x4A3A2A, 255),
    ("ui/gamemenu_top5.p", 20, 20, 0x4A3A2A, 255),
    ("ui/gamemenu_top6.p", 300, 63, 0x6080A0, 255),
    ("ui/ui01.p", 60, 4, 0xC0A060, 255),
    ("ui/number00.p", 66, 8, 0xFFFFFF, 255),
    ("ui/tiaotiao.p", 49, 15, 0xC03030, 255),
    ("ui/fightbg01.p", 240, 320, 0x2A4A2A, 255),
    ("ui/fightbg02.p", 240, 320, 0x3A2A2A, 255),
    ("ui/fight_menu1.p", 60, 100, 0x3A2A1A, 255),
    ("ui/fight_menu2.p", 44, 80, 0xE0C060, 255),
    ("ui/fight_menu3.p", 80, 10, 0xD04040, 255),
    ("ui/fight_head.p", 240, 80, 0x2A2A3A, 255),
    ("ui/fight_name.p", 120, 16, 0x4A4A6A, 255),
    ("ui/choose.p", 12, 10, 0xFFE000, 255),
    ("ui/number02.p", 99, 12, 0xFF4040, 255),
    ("ui/number03.p", 99, 12, 0x4080FF, 255),
    ("ui/number04.p", 99, 12, 0x40FF40, 255),
    ("ui/number05.p", 121, 14, 0xFFA000, 255),
    ("ui/story1.p", 200, 80, 0x5A7A5A, 255),        # picture of the opening story page (op 0x10)
    ("yangguang.png", 240, 320, 0xFFE080, 60),      # sunlight overlay: mostly transparent
    ("logo/exit1.png", 240, 320, 0x202020, 255),
    ("logo/exit2.png", 240, 320, 0x202020, 255),
] + [("map/%s.p" % name, TILE, TILE, rgb, 255) for name, rgb in SHEETS]

# ---------------------------------------------------------------- sprites (tools/gen_sprites.py)
# (kind, extra options, names with their colours)
SPRITES = [
    ("map", [], [("hero", 0x3060C0), ("xiaohe", 0x40A040), ("elder", 0x909090),
                 ("merchant", 0xD08020), ("chest", 0x8B5A2B), ("guard", 0xA03030),
                 ("mage", 0x8040C0), ("shanwang", 0x602020), ("slime", 0x80E040)]),
    ("fighter", [], [("hero_f", 0x3060C0), ("xiaohe_f", 0x40A040), ("slime_f", 0x80E040),
                     ("bat_f", 0x504060)]),
    ("fighter", ["--size", "48x56"], [("boss_f", 0x802020)]),
    ("effect", [], [("fx_slash", 0xF0F0F0), ("fx_slash2", 0xA0F0FF), ("fx_fire", 0xFF6020),
                    ("fx_heal", 0x60FF60), ("fx_revive", 0xFFFFA0), ("fx_dark", 0x6030A0),
                    ("fx_quake", 0xA07040), ("fx_item", 0x80FFC0), ("fx_buff", 0xC0C0FF),
                    ("orb", 0x60C0FF), ("11", 0xF0E060)]),
    ("once", [], [("dart", 0xE0E0E0), ("spawn", 0xC0FFC0)]),
    ("emote", [], [("npc_bq", 0xFFFFFF)]),
    ("icon", [], [("keypress", 0xFFD040)]),
    ("portrait", [], [("face_hero", 0x3060C0), ("face_xiaohe", 0x40A040), ("face_elder", 0x909090),
                      ("face_merchant", 0xD08020), ("face_guard", 0xA03030), ("face_mage", 0x8040C0),
                      ("face_boss", 0x802020)]),
]

# =====================================================================================
# Writers
# =====================================================================================


def png(w, h, rgb, alpha=255):
    """A PNG of one flat colour (RGB, or RGBA when alpha < 255)."""
    px = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
    colour_type = 2
    if alpha < 255:
        px += bytes((alpha,))
        colour_type = 6
    raw = (b"\x00" + px * w) * h

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, colour_type, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def midi(notes, program):
    """A format-0 MIDI file: one track playing the notes (key, length in ticks) once."""
    ev = b"\x00\xff\x51\x03" + struct.pack(">I", 500000)[1:]       # tempo 120 bpm
    ev += b"\x00" + bytes((0xC0, program))
    for key, length in notes:
        ev += b"\x00" + bytes((0x90, key, 90))
        ev += var_len(length) + bytes((0x80, key, 0))
    ev += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(ev)) + ev)


def var_len(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.insert(0, 0x80 | (v & 0x7F))
        v >>= 7
    return bytes(out)


MUSIC = {
    "music/sd.mid": midi([(60, 96), (64, 96), (67, 96), (72, 192)], 0),
    "music/fight.mid": midi([(57, 48), (57, 48), (60, 48), (64, 96), (62, 96)], 48),
}


def map_file():
    """The TileMap.parseMap stream (mode 0), then Decompressor runs of it."""
    cols, rows = len(MAP_ROWS[0]), len(MAP_ROWS)
    assert all(len(r) == cols for r in MAP_ROWS)
    out = struct.pack(">bb", 0, len(SHEETS))
    for name, _ in SHEETS:
        out += utf(name + ".png")
    out += struct.pack(">hhhhi", TILE, TILE, cols, rows, 0x000000)
    for x in range(cols):                       # column by column
        for y in range(rows):
            lower, upper, blocked, over = LEGEND[MAP_ROWS[y][x]]
            sheet = lower | ((upper or 0) << 4)
            flags = (8 if blocked else 0) | (0x80 if over else 0)
            out += bytes((sheet, 1, 1 if upper is not None else 0, flags))
    out += struct.pack(">b", 0)                 # no tags
    return rle(out)


def rle(data):
    out = bytearray()
    i = 0
    while i < len(data):
        n = 1
        while i + n < len(data) and n < 255 and data[i + n] == data[i]:
            n += 1
        out += bytes((n, data[i]))
        i += n
    return bytes(out)


def skill_rows():
    rows = []
    for i in range(max(SKILLS) + 1):
        name, typ, all_, base, mana, pct, desc, fx, attr, nxt, prog = SKILLS.get(i, UNUSED_SKILL)
        rows.append((i, name, typ, all_, base, mana, pct, desc, fx, fx, fx, attr, nxt, prog))
    return rows


def files():
    f = {}
    f["script.tbd"] = struct.pack(">i", len(VARIABLES)) + b"".join(utf(v) for v in VARIABLES)
    f["npc.tbd"] = table(NPC_COLUMNS, NPCS)
    f["fightnpc.tbd"] = table(FIGHT_COLUMNS, FIGHTERS)
    f["lvup.tbd"] = table(LVUP_COLUMNS, LVUPS)
    f["skill.tbd"] = table(SKILL_COLUMNS, skill_rows())
    f["equip.tbd"] = table(EQUIP_COLUMNS, EQUIPS)
    f["item.tbd"] = table(ITEM_COLUMNS, ITEMS)
    f["mission.tbd"] = table(MISSION_COLUMNS, MISSIONS)
    f["getchance.tbd"] = table(CHANCE_COLUMNS, CHANCES)
    f["gameshop.tbd"] = table(SHOP_COLUMNS, SHOPS)
    for name, lines in SCRIPTS.items():
        f["script/" + name] = b"".join(utf(line) for line in lines)
    f["map/m1.map"] = map_file()
    for path, w, h, rgb, alpha in IMAGES:
        f[path] = png(w, h, rgb, alpha)
    f.update(MUSIC)
    return f


def check():
    """Traps that stop the game (resources.md section 7)."""
    for name, lines in SCRIPTS.items():
        for line in lines:
            assert line and not line.endswith(":"), (name, line)
        if "\x05" in lines:
            assert lines.index("\x05") > 0, name
    for row in NPCS:
        if row[5]:
            assert row[5][1:] in SCRIPTS, row
    for i, row in enumerate(FIGHTERS):
        assert row[0] == i and row[2] < len(LVUPS) and row[4] > 0
        if i < 4:
            assert row[5] > 0
    for i, row in enumerate(EQUIPS):
        assert row[0] == i
        if row[3] == 4:
            assert i > 0 and all(EQUIPS[p][2] == i for p in map(int, row[16].split(",")))
    for row in SHOPS:
        assert row[1]
    assert len(skill_rows()) > 19


def main(argv):
    check()
    for path, data in files().items():
        p = os.path.join(OUT, path)
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, "wb") as fh:
            fh.write(data)
        print(path)
    for kind, opts, names in SPRITES:
        for name, colour in names:
            subprocess.check_call([sys.executable, os.path.join(TOOLS, "gen_sprites.py"), "--kind", kind]
                                  + opts + ["--color", "%06X" % colour, "--out", OUT, name])
    if "--no-font" not in argv:
        subprocess.check_call(["/usr/bin/python3", os.path.join(TOOLS, "gen_font.py")])


if __name__ == "__main__":
    main(sys.argv[1:])
