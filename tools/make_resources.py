#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources (run: python3 tools/make_resources.py).

Data, each in the byte layout stated by the class that reads it (big-endian, as DataInputStream
reads it; strings as Java writeUTF): /item.dat (ItemData), /skill.dat (Skill), /enemy.dat (Enemy,
a ResourceIndex file), /war.dat (GameScreen.findWarEntry), /role0.dat../role3.dat
(GameScreen.loadSkillRow), /map/<id>.dat (GameMap), /map/s<id>.dat (ScriptEngine, with its
opcode table), /sprite/<name>.dat and .frg sheets (Sprite). Content is the plainest that lets every
job run once: map 1 (village: elder, shop keeper, a joining character, a chest, an enemy, a door),
map 2 (a boss, a door back), map 3 (the battle arena).

Art and music are blank placeholders: every PNG is one flat colour at the size the code assumes,
and every MIDI file is silent (a header and one track holding only end-of-track).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def utf(s):
    """Java writeUTF: u16 length, then modified UTF-8 (plain UTF-8 for BMP text without NUL)."""
    assert all(0 < ord(c) < 0x10000 for c in s)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def pack(fmt, *values):
    """fmt letters: b byte, B unsigned byte, z boolean, h short, i int, q long, u writeUTF."""
    out = b''
    for f, v in zip(fmt, values):
        out += utf(v) if f == 'u' else struct.pack('>' + ('?' if f == 'z' else f), v)
    return out


def png(w, h, name):
    """A w x h RGB PNG of one flat colour, taken from the name so files differ."""
    rgb = struct.pack('>I', zlib.crc32(name.encode()))[1:]
    raw = (b'\0' + rgb * w) * h

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'

# ---- images: path -> (width, height) ----
IMAGES = {
    'title': (240, 320), 'last': (240, 320), 'menu': (80, 132), 'itembg': (240, 21), 'arrow': (8, 12),
    'logo/gamelogo': (160, 60), 'logo/soundAsk': (160, 30), 'logo/tigerbg': (240, 320),
    'talk': (42, 36), 'tl': (6, 6), 't': (8, 6), 'l': (6, 8), 'button': (28, 12),
    'system_face': (120, 44), 'face3': (54, 20), 'items': (72, 24),
    'num0': (66, 8), 'num3': (156, 13), 'num4': (156, 13),
    'pow0': (96, 24), 'pow1': (96, 24), 'time': (24, 16), 'timebg': (128, 16), 'timescroller': (120, 8),
    'miss': (24, 12), 'numButton': (64, 26), 'warFrame': (240, 80), 'hpmpframe': (64, 8), 'sp': (16, 16),
    'battle/f0': (24, 24), 'battle/f2': (24, 24), 'battle/bar': (70, 44), 'hpmp': (60, 8),
    'tiles': (80, 16),  # 5 tiles of 16x16: 0 ground, 1 wall, 2 chest, 3 opened chest, 4 door
}
for n in ('0', '1', '2', '3', '4', '5', '51', '52'):
    IMAGES['logo/logo' + n] = (60, 60)

MUSIC = ['0', '1', '2', '3', '4', 'win', 'over']  # title, map 1, map 2, battle, boss battle

# ---- /item.dat: id, name, type (0 use, 1-6 gear slot, 7 key), price, owner (-1 any, member id),
#      level, description, hp, mp, attack, defense, speed, effect (5 revive) ----
ITEMS = [
    (1, '金创药', 0, 20, -1, 1, '恢复50点生命。', 50, 0, 0, 0, 0, 0),
    (2, '回神丹', 0, 30, -1, 1, '恢复30点法力。', 0, 30, 0, 0, 0, 0),
    (3, '还魂丹', 0, 80, -1, 1, '救起倒下的队友，恢复30点生命。', 30, 0, 0, 0, 0, 5),
    (10, '青锋剑', 1, 100, 0, 1, '锋利的长剑。', 0, 0, 1, 0, 0, 0),
    (11, '布衣', 2, 60, -1, 1, '普通的布衣。', 0, 0, 0, 1, 0, 0),
    (12, '碧玉杖', 1, 120, 2, 1, '碧玉雕成的法杖。', 0, 0, 1, 0, 0, 0),
    (13, '铁剑', 1, 80, -1, 1, '普通的铁剑。', 0, 0, 2, 0, 0, 0),
    (40, '妖丹', 7, 40, -1, 1, '妖怪的内丹，可以卖钱。', 0, 0, 0, 0, 0, 0),
    (200, '灵石', 7, 10, -1, 1, '蕴含灵气的石头，可以卖钱。', 0, 0, 0, 0, 0, 0),
    (201, '玉戒指', 3, 500, -1, 1, '增加生命上限。', 2, 0, 0, 0, 0, 0),
    (204, '神行靴', 4, 500, -1, 1, '增加速度。', 0, 0, 0, 0, 1, 0),
]


def item_dat():
    out = pack('B', len(ITEMS))
    for i, name, kind, price, owner, level, text, hp, mp, atk, dfn, spd, effect in ITEMS:
        # shorts: hpGain mpGain baseAttack baseSpeed baseDefense baseSpirit defenseBonus tier
        #         statScale speedBonus attackBonus (see the ItemData getters)
        out += pack('hubbhbbu', i, name, kind, 0, price, owner, level, text)
        out += pack('hhhhhhhhhhh', hp, mp, atk, 0, dfn, 0, 0, 0, 0, spd, 0) + pack('bbb', 0, effect, 0)
    return out


# ---- /skill.dat: id, name, kind, targetType, moveType, animationId, mp, power, hitBonus, status, ms ----
SKILLS = [
    (1, '普通攻击', 0, 0, 1, 0, 0, 10, 90, 0, 0),
    (2, '火球术', 0, 0, 0, 1, 5, 20, 90, 4, 10000),
    (3, '回春术', 1, 0, 0, 2, 4, 30, 0, 0, 0),
    (101, '撞击', 0, 0, 1, 0, 0, 5, 90, 0, 0),
    (102, '妖火', 0, 0, 0, 1, 0, 2, 90, 0, 0),  # hits once per animation frame
    (127, '连击', 0, 0, 1, 0, 0, 15, 90, 0, 0),
]

# ---- /enemy.dat: type -> 22 strings (name, look, hp, attack, defense, speed, escape resist, exp,
#      6 skills, 3 drops, 3 drop chances, unused, map walking speed) ----
ENEMIES = {
    10: ['山妖', 10, 30, 8, 5, 8, 10, 5, 101, 0, 0, 0, 0, 0, 1, 40, 0, 50, 100, 0, 0, 2],
    11: ['青龙妖', 10, 300, 10, 10, 10, 10, 30, 101, 102, 0, 0, 0, 0, 2, 0, 0, 100, 0, 0, 0, 2],
}

# ---- /war.dat: id, arena map, music, -, flags (bit 0 can flee, bit 1 not a boss), 3 enemy types ----
WARS = [(1, 3, 3, 0, 3, 10, 0, 0), (2, 3, 4, 0, 0, 11, 0, 0)]


# ---- /role<id>.dat: 30 rows of 7 shorts: -, attack, hp/defense, -, mp/luck, speed, skill learned ----
def role(first, learned):
    rows = [first] + [[0, 1, 1, 0, 1, 1, learned.get(level, 0)] for level in range(2, 31)]
    return pack('B', len(rows)) + b''.join(pack('hhhhhhh', *r) for r in rows)


ROLES = {0: role([0, 5, 5, 0, 3, 12, 1], {2: 2, 3: 3}), 1: role([0, 5, 5, 0, 3, 10, 1], {}),
         2: role([0, 3, 4, 0, 5, 12, 1], {2: 3}), 3: role([0, 5, 5, 0, 3, 10, 1], {})}

# ---- maps: tile codes, negative = blocked ----
GROUND, WALL, CHEST, OPENED, DOOR = 0, -127, -126, -125, 4


def map_dat(name, w, h, walls, cells):
    """walls: a border of walls; cells: {(x, y): code}."""
    out = pack('uuBBbb', name, '/tiles.png', w, h, OPENED, GROUND)
    for y in range(h):
        for x in range(w):
            border = walls and (x in (0, w - 1) or y in (0, h - 1))
            out += pack('b', cells.get((x, y), WALL if border else GROUND))
    return out


MAP1 = {(x, 12): WALL for x in range(6, 13)}  # a wall that stops the leader going down from (8, 9)
MAP1.update({(16, 6): CHEST, (15, 21): DOOR})

# ---- scripts: name -> (opcode, argument letters as in pack), from ScriptEngine's table ----
OPS = {
    'END': (0, ''), 'isOnMap': (1, 'bb'), 'hasSwap': (2, 'b'), 'flagIs': (3, 'bb'),
    'hasPartyMember': (4, 'b'), 'openChest': (9, 'bbbhh'), 'tryPickup': (10, 'bb'),
    'confirmPrompt': (22, 'u'), 'enterArea': (32, 'biib'), 'addSwap': (33, 'uibbbbb'),
    'addEnemy': (34, 'uiibbbzb'), 'talk': (35, 'iubb'), 'finishTalk': (36, ''), 'addShopItem': (37, 'h'),
    'showShop': (38, ''), 'setFlag': (39, 'bb'), 'joinParty': (40, 'ub'), 'walkActorTo': (47, 'bzbbb'),
    'setControl': (48, 'b'), 'startBattle': (49, 'h'), 'addGold': (51, 'i'), 'setMapName': (52, 'u'),
    'removeMember': (54, 'b'), 'showText': (60, 'u'), 'placeActor': (65, 'bbb'),
    'animateActor': (67, 'bbb'), 'showMessage': (73, 'u'), 'playMidi': (74, 'bb'),
}


def script(events):
    """events: (trigger, [(op name, args...), ...]); trigger 0 map set up, 1 action key, 2 every frame."""
    out = pack('B', len(events))
    for trigger, ops in events:
        body = b''.join(pack('B', OPS[o[0]][0]) + pack(OPS[o[0]][1], *o[1:]) for o in ops)
        out += pack('bH', trigger, len(body)) + body
    return out


# Actors: 10 elder, 11 shop keeper, 2 钟灵 (joins as member 2), 20 map enemy; flags 1 story seen,
# 2 钟灵 in the party. Looks: r1 villagers, r2 钟灵, r10 enemies.
ZHONG = ('addSwap', '钟灵', 2, 2, 8, 5, 1, -1)
S1 = [
    (0, [('addSwap', '长老', 10, 1, 4, 5, 1, -1), ('addSwap', '店主', 11, 1, 12, 5, 1, -1),
         ('addEnemy', '山妖', 20, 10, 4, 18, 1, False, -1), ('playMidi', 1, -1), ('setMapName', '青莲村')]),
    (0, [('flagIs', 2, 0), ZHONG]),
    (1, [('openChest', 16, 6, 1, 10, 1)]),
    (1, [('hasSwap', 10), ('flagIs', 1, 0), ('talk', 10, '你终于醒了。后山的妖怪越来越多了。', 0, 0),
         ('showMessage', '长老送你300两银子。'),
         ('showText', '天宝年间，妖气笼罩青莲村。一位少年从昏睡中醒来……'),
         ('walkActorTo', 10, False, 4, 3, 2), ('animateActor', 10, 5, 1), ('addGold', 3),
         ('setFlag', 1, 1), ('finishTalk',), ('END',)]),
    (1, [('hasSwap', 10), ('hasPartyMember', 2), ('confirmPrompt', '让钟灵留在村里吗？'),
         ('removeMember', 2), ('setFlag', 2, 0), ZHONG, ('finishTalk',), ('END',)]),
    (1, [('hasSwap', 10), ('talk', 10, '后山有妖怪出没，多加小心。', 0, 0), ('finishTalk',), ('END',)]),
    (1, [('hasSwap', 11), ('talk', 11, '客官要买点什么？', 0, 0)] + [('addShopItem', i) for i in (1, 2, 3, 10, 11, 12)]
        + [('showShop',), ('END',)]),  # closing the shop calls finishTalk
    (1, [('hasSwap', 2), ('talk', 2, '我跟你一起去后山吧！', 0, 0), ('joinParty', '钟灵加入了队伍', 2),
         ('setFlag', 2, 1), ('finishTalk',), ('setControl', 2), ('END',)]),  # setControl(2) removes actor 2
    (2, [('isOnMap', 15, 21), ('enterArea', 2, 7, 17, 0)]),
    # the leader is first put on (8, 15), off the enemy's start tile, so fleeing does not restart the fight
    (2, [('tryPickup', 20, 1), ('placeActor', 0, 8, 15), ('startBattle', 1)]),
]
S2 = [
    (0, [('addEnemy', '青龙妖', 21, 11, 7, 5, 1, False, -1), ('playMidi', 2, -1), ('setMapName', '后山')]),
    (2, [('isOnMap', 7, 18), ('enterArea', 1, 15, 20, 0)]),
    (2, [('tryPickup', 21, 1), ('startBattle', 2)]),
]

# ---- sprites: one sheet per file, named like it, holding one flat-colour region ----
# Bounds are [left, right, top, bottom] around the anchor as Skill.hits and Character.collidesWith
# read them; these cover a target hit in melee (32 px to either side) and by a spell.
BOUNDS = (-48, 48, -32, 16)


def sprite(name, w, h, x, y, frames, sprites):
    """frames parts at (x, y + i) for frame i; sprites: {name: [frame ids]}."""
    put('sprite/%s.frg' % name, pack('bBBBBB', 1, 0, h, w, 0, 0) + png(w, h, name))
    out = pack('bbuB', 1, 0, name, frames)
    for i in range(frames):
        out += pack('Bbbbb', i, *BOUNDS) + pack('Bbbbb', 1, 0, 0, x, y + i)
    out += pack('b', len(sprites))
    for s, ids in sprites.items():
        out += pack('ub', s, len(ids)) + bytes(ids)
    put('sprite/%s.dat' % name, out)


def look(n):
    """Map frames _0.._7 (two frames: the map code starts at frame 1), battle frames _8.._15."""
    return {'r%d_%d' % (n, k): ([0, 1] if k < 8 else [0]) for k in range(16)}


def main():
    for name, (w, h) in IMAGES.items():
        put(name + '.png', png(w, h, name))
    for name in MUSIC:
        put(name + '.mid', MIDI)
    put('item.dat', item_dat())
    put('skill.dat', pack('B', len(SKILLS)) + b''.join(pack('hubbbbhhhbi', *s) for s in SKILLS))
    put('enemy.dat', pack('B', len(ENEMIES)) + b''.join(
        pack('ub', str(k), len(v)) + b''.join(utf(str(s)) for s in v) for k, v in ENEMIES.items()))
    put('war.dat', pack('b', len(WARS)) + b''.join(bytes(w) for w in WARS))
    for i, data in ROLES.items():
        put('role%d.dat' % i, data)
    put('map/1.dat', map_dat('青莲村', 20, 24, True, MAP1))
    put('map/2.dat', map_dat('后山', 15, 20, True, {(7, 18): DOOR}))
    put('map/3.dat', map_dat('', 15, 20, False, {}))
    put('map/s1.dat', script(S1))
    put('map/s2.dat', script(S2))
    for n in (0, 1, 2, 10):
        sprite('r%d' % n, 16, 24, -8, -24, 2, look(n))
    sprite('skill1', 24, 24, -20, -24, 3, {'skill1': [0, 1, 2]})
    sprite('skill2', 24, 24, -4, -8, 3, {'skill2': [0, 1, 2]})
    sprite('talk', 12, 12, 0, 0, 2, {'talk': [0, 1]})
    sprite('allgui', 8, 8, 4, -16, 2, {'allgui': [0], 'cursor': [0, 1]})
    sprite('special_effect', 8, 8, -4, -8, 2, {'special_effect': [0], 'spe_4': [0, 1]})


if __name__ == '__main__':
    main()
