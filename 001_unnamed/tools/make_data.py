#!/usr/bin/env python3
"""Writes the placeholder resources under ../src/main/resources/data (run: python3 make_data.py).
Formats follow the readers (GameEngine loaders, GameCanvas loadSprite/loadZf); numbers big-endian.
Plain content: flat-coloured art, one stage per round with a chain of rooms ending in the boss room,
one mission per round (a kill in the boss room), short Vietnamese texts."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'data')

def put(path, data):
    p = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data if isinstance(data, bytes) else data.encode('utf-8'))

def pk(fmt, vals): return struct.pack('>%d%s' % (len(vals), fmt), *vals)
def box(body): return struct.pack('>i', len(body) + 4) + body   # int32 total length, then body

# containers read by loadBytes/loadShorts/loadInts/loadByteTable/loadShortTable
def B(v): return box(struct.pack('>i', len(v)) + pk('b', v))
def S(v): return box(struct.pack('>i', len(v)) + pk('h', v))
def I(v): return box(struct.pack('>i', len(v)) + pk('i', v))
def BT(rows): return box(struct.pack('>i', len(rows)) + b''.join(struct.pack('>b', len(r)) + pk('b', r) for r in rows))
def ST(rows): return box(struct.pack('>i', len(rows)) + b''.join(struct.pack('>b', len(r)) + pk('h', r) for r in rows))
def TWO(a, b): return box(struct.pack('>i', len(a)) + pk('h', a) + struct.pack('>i', len(b)) + pk('h', b))

def text(path, lines):   # UTF-8, no BOM, CRLF between lines, no final break: entries == len(lines)
    put(path, '\r\n'.join(lines))

# ---------- PNG ----------
def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
def png(w, h, pal, pix, trns=None):
    """Indexed 8-bit PNG, PLTE right after IHDR; pix(x, y) -> palette index."""
    raw = b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(sum(pal, ()))) + (chunk(b'tRNS', bytes(trns)) if trns else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
def flat(w, h, rgb): return png(w, h, [rgb], lambda x, y: 0)
def pack(imgs):   # /data/pic/<n>.png: int32 n, n x int32 size, payload bytes stored +7
    return (struct.pack('>i', len(imgs)) + pk('i', [len(i) for i in imgs])
            + bytes((c + 7) & 255 for c in b''.join(imgs)))

COLS = [(200, 40, 40), (40, 160, 40), (40, 80, 200), (220, 180, 40), (160, 60, 180), (40, 170, 170), (230, 120, 40)]
def palette(k): return [(30, 30, 30)] + [COLS[(i + k) % 7] for i in range(7)]   # 8 entries

def grid_sheet(n, cw, ch, cols, rows):
    """Single-image sheet: frames are cw x ch cells, row-major; 1-px dark border, colour by frame."""
    img = png(cw * cols, ch * rows, palette(n),
              lambda x, y: 0 if x % cw in (0, cw - 1) or y % ch in (0, ch - 1) else 1 + (x // cw + y // ch * cols) % 7)
    frames = [(c * cw, r * ch, cw, ch) for r in range(rows) for c in range(cols)]
    put('pic/%d.png' % n, pack([img]))
    put('other/m%d.data' % n, box(struct.pack('>h', -len(frames)) + pk('h', sum(frames, ()))))

# ---------- NPC animation files (/data/npc/<name>.data, loadNpcData) ----------
NPC_SHEET = 1          # sheet 1: 8 frames of 32x48 (0 player, 1-5 enemies, 6 objects, 7 strike)
ATTACKS = {2, 3, 4, 5, 7, 10, 11, 19, 21, 24, 25}   # actions that strike: frame 1 for a tick, then frame 0 (the engine
                                                    # reads the box a tick late: one hit while the action still plays)
N_ACTIONS = 64
PICKUP_SLOT, PICKUPS = 18, range(10, 25)   # drops play action a2_id[type] (10..24) of slot 18: frame 2

def npc_sections(slot):
    """The six sections, in file order, as Effect.java reads them (EDIT HERE if that changes).
    Frame 0 = rest, frame 1 = strike, frame 2 = pickup (the player's feet collect it); one part per frame."""
    look = 0 if slot == 0 else (1 + (slot - 1) % 5 if slot <= 16 else 6)
    pick = lambda a: slot == PICKUP_SLOT and a in PICKUPS
    return [
        [0, 0, 0, 0, 0, -40, 40, -10, -16, -12, 16, 12],   # 1: 4 per frame (hit box l,t,r,b; empty on frame 0)
        [-16, -48, 16, 0] * 3,                          # 2: 4 per frame (body box l,t,r,b)
        [NPC_SHEET, look, -16, -48, 0,                  # 3: 5 per part {sheet, frame, dx, dy, colour slot}
         NPC_SHEET, 7, -16, -48, 0, NPC_SHEET, 6, -16, -48, 0],
        [0, 1, 2],                                      # 4: first part of frame f (parts up to the next frame's first)
        sum([[N_ACTIONS, 2] if a in ATTACKS and not pick(a) else [a, 1] for a in range(N_ACTIONS)], []),   # 5: 2 per action {first index in s6, count}
        [2 if pick(a) else 1 if a in ATTACKS else 0 for a in range(N_ACTIONS)] + [1, 0],   # 6: frame per step; attacks: strike, rest
    ]

def npc_file(slot):
    per = [4, 4, 5, 1, 2, 1]   # shorts per counted entry, as loadNpcData multiplies
    body = b''.join(struct.pack('>h', -(len(s) // k)) + pk('h', s) for s, k in zip(npc_sections(slot), per))
    return box(body)

RECORDS = ['npc%d' % i for i in range(30)]    # GameData.npcFiles (slot i <- npc<i>.data)
NAMES_B = ['hero%d' % i for i in range(4)]    # GameData.heroFiles (loaded into slot 0)

# ---------- stages ----------
# stage file s (1..10) is played by round s; stage 11 (m110.data) is round 0, the tutorial.
ROOMS = {11: 3, 1: 5, 2: 6, 3: 12, 4: 10, 5: 11, 6: 13, 7: 10, 8: 15, 9: 14, 10: 15}
BOSS = [2, 4, 5, 7, 9, 8, 12, 8, 14, 13, 14]          # engine sealedRooms[round]: exits stay shut there
SCRIPTED = {(2, 0): 9, (3, 7): 7, (6, 2): 6, (6, 6): 6, (7, 8): 8, (10, 14): 8}   # (round, room) -> Sprite.type
W, H, LEFT, RIGHT, TOP, BOTTOM = 480, 272, 10, 470, 150, 260
# rooms with an ultimate-weapon marker (engine markerRooms/markerPositions, step s - 1 of stage file s)
# are 560 x 360 with the floor down to 350, so that every marker lies on the walkable floor
MARKERS = {3: [7], 4: [9], 5: [8], 6: [12], 7: [8], 8: [14], 9: [0, 13], 10: [0, 14]}

def stage(s):
    r, n = (0 if s == 11 else s), ROOMS[s]
    boss = BOSS[r]
    chain = [k for k in range(n) if k != boss] + [boss]      # walk order, boss room last
    pos = {room: i for i, room in enumerate(chain)}
    def row_of(room, side):   # index of the exit row on that side in that room
        return 0 if side == 0 or pos[room] == 0 else 1
    bounds, exits, enemies = [], [], []
    for k in range(n):
        i = pos[k]
        w, h, right, bottom = (560, 360, 550, 350) if k in MARKERS.get(s, []) else (W, H, RIGHT, BOTTOM)
        bounds += [w, h, 0, LEFT, right, TOP, bottom, 8 if k == 0 else 0, 0, 0]
        rows = []   # exit row: {1, rect l,t,r,b, arrival row in target, target room, -, wall side, -, -}
        if i > 0:
            rows.append([1, LEFT, TOP, LEFT + 30, bottom] + [row_of(chain[i - 1], 2), chain[i - 1], 0, 0, 0, 0])
        if i < n - 1:
            rows.append([1, right - 30, TOP, right, bottom] + [row_of(chain[i + 1], 0), chain[i + 1], 0, 2, 0, 0])
        exits.append(rows)
        typ = SCRIPTED.get((r, k), 0)   # enemy row: {family-1, x, y, type, -, rank (4 = boss), -...}
        enemies.append([[1, 320, 190, typ, 0, 4, 0, 0, 0, 0], [0, 400, 240, typ, 0, 0, 0, 0, 0, 0]] if k == boss
                       else [[0, 320, 200, typ, 0, 0, 0, 0, 0, 0]])
    def rooms3(rs):   # count, then per room: count, rows
        return struct.pack('>h', len(rs)) + b''.join(struct.pack('>h', len(x)) + b''.join(pk('h', e) for e in x) for x in rs)
    pieces = sum([[x, 0, 0, 0, x, 150, 1, 0, x, 272, 1, 0] for x in (0, 240, 480)], [])   # {x, y, image, -}: wall img 0, floor img 1
    body = (struct.pack('>h', n) + pk('h', bounds) + struct.pack('>h', 0)
            + struct.pack('>h', len(pieces)) + pk('h', pieces)
            + struct.pack('>h', n * 10) + pk('b', [0, 9] + [9] * 8) * n
            + struct.pack('>h', 4) + pk('h', [240, 150, 240, 122])
            + rooms3(exits) + rooms3([[]] * n) + rooms3(enemies)
            + struct.pack('>h', 10) + pk('h', [0] * 7 + [60, 200, 0]))
    put('map/m%d0.data' % s, box(body))
    if s <= 10:   # map screen: snake of 5 per row, link to the next room in walk order (-1 = none)
        cells = []
        for k in range(n):
            i = pos[k]; row, col = divmod(i, 5)
            col = col if row % 2 == 0 else 4 - col
            x, y = 20 + 40 * col, 40 + 40 * row
            link, lx, ly = -1, 0, 0
            if i < n - 1:
                nrow = (i + 1) // 5
                link, lx, ly = (8, x, y + 20) if nrow != row else (0, x + 20 if row % 2 == 0 else x - 20, y)
            cells += [x, y, 0, 1 if k == boss else 0, lx, ly, 0, 0, link, -1, 0, 0, 0, 0, -1, -1]
        put('other/map_s%d.data' % (s - 1), I(cells))

def man(s):   # 16 kinds x {hp, attack, defense, exp}; kinds 6..16 are tougher
    return I(sum([[(40 + 10 * s) * (2 if k >= 6 else 1), 6 + s, 5 + s, 10 + 2 * s] for k in range(1, 17)], []))

# ---------- tasks: d1 records (type, round+1, room, -); round+1 = 100 never matches ----------
AUTO = {0: (0, 0, 'Phím 5 để đánh, phím 2/4/6/8 để đi.'), 4: (1, 0, 'Quét sạch quân giặc!'),
        5: (2, 1, 'Giặc đông, hãy cẩn thận.'), 11: (3, 0, 'Tiến vào thành!'), 17: (3, 7, 'Giữ vững phòng tuyến!'),
        28: (4, 0, 'Tìm đường qua rừng.'), 30: (5, 0, 'Tướng giặc ở phía trước.'), 40: (6, 0, 'Đừng để giặc thoát.'),
        45: (7, 8, 'Chặn đường rút của giặc!'), 50: (8, 0, 'Còn ba ải nữa.'), 60: (9, 0, 'Sắp tới sào huyệt.'),
        70: (10, 0, 'Trận cuối cùng!')}
LINES = ['Tiến lên!'] + [AUTO[t][2] for t in sorted(AUTO)]

# notices queued by the engine (queueMessage id -> line of tips.xtx); ids nothing queues keep 'Sự kiện N'
TIPS = {0: 'Chưa có trận đã lưu để chơi tiếp.', 2: 'Không đủ tiền!', 3: 'Không đủ bạc!', 4: 'Vũ khí đã được nâng cấp!',
        5: 'Số lượng đã đạt mức tối đa.', 6: 'Đã mở chế độ khó!', 7: 'Nhiệm vụ hoàn thành!',
        8: 'Thất bại: quân giặc đã vượt qua!', 10: 'Không đủ tiền để mua.', 11: 'Anh hùng được đánh giá mạnh nhất!',
        13: 'Lên cấp!', 14: 'Mua bán thành công!', 15: 'Giữ cầu, chặn quân giặc!', 16: 'Cần đủ 20 Ngọn lửa.',
        17: 'Bạn đã có vũ khí tối thượng rồi.', 18: 'Đã thu đủ 20 Ngọn lửa!', 19: 'Nhặt được Ngọn lửa đầu tiên!',
        20: 'Nhặt được Con dấu Hoàng gia!', 21: 'Giới hạn cấp độ đã được mở rồi.', 22: 'Có thông báo của triều đình.',
        23: 'Vũ khí bị tịch thu, hãy nâng cấp lại.', 24: 'Cấp độ chưa đủ để nâng cấp vũ khí.',
        25: 'Hãy chọn số lượng lớn hơn 0.', 26: 'Uống rượu: nộ tối đa lên cấp 5!', 27: 'Không uống rượu: bị thương giảm nửa.',
        28: 'Uống rượu: nộ luôn ở cấp 3!', 29: 'Tướng giặc nổi giận!', 30: 'Chưa thể mua vật phẩm lúc này.'}

TEXTS = {
    'other/down.xtx': ['Phím 2/8 chọn, phím 5 xác nhận', 'Phím 4/6 đổi trang', 'Phím 5 mua', 'Phím 4/6 chọn trận',
                       'Phím 5 trang bị', 'Phím phải để quay lại', 'Phím 4/6 chỉnh âm lượng', 'Phím 5 nâng cấp',
                       'Phím 0 xem bản đồ', 'Phím 5 tiếp tục'],
    'other/npc.xtx': ['Anh hùng'] + ['Giặc %d' % k for k in range(1, 17)],
    'other/dialog.xtx': LINES,
    'other/tips.xtx': [TIPS.get(i, 'Sự kiện %d' % i) for i in range(31)],
    'other/tips_youxia.UFO': ['Mẹo %d' % i for i in range(16)],
    'other/daoju_M.UFO': ['Vật phẩm %d: giúp anh hùng mạnh hơn.' % i for i in range(1, 11)],
    'other/wuqi.UFO': ['Kiếm cấp %d' % i for i in range(1, 11)],
    'task/war.xtx': ['Ải %d' % i for i in range(1, 11)],
    'task/war1.xtx': [' - Ải %d' % i for i in range(1, 11)],
    'task/fight.xtx': ['Giặc tràn vào bờ cõi.', 'Anh hùng lên đường.', 'Hãy học cách chiến đấu!']
                      + ['Ải %d: đánh bại quân giặc.' % i for i in range(4, 11)],
    'task/fight1.xtx': ['Ải %d: đánh bại quân giặc.' % i for i in range(1, 11)],
    'other/jieshao.UFO': sum([['Chiêu %d' % k, 'Phím 5', 'Tấn công', 'Chiêu thức số %d.' % k] for k in range(1, 12)], []),
    'other/JS.UFO': ['Chúc mừng! Bạn đã qua mọi ải.'],
    'other/head.xtx': ['Tiền +', 'Bạc +', 'Máu +', 'Nộ +'] + ['Vật %d +' % i for i in range(4, 15)],
    'task/new.UFO': ['Mới'],
    'other/xaiotieshi.UFO': ['Mẹo: phím 0 mở bản đồ.', 'Mẹo: nâng cấp vũ khí ở cửa hàng.', 'Mẹo: đánh liên tục để tăng nộ.'],
    'other/SMS_W.UFO': ['Gửi tin nhắn'],
}
HELP = [['Điều khiển', 'Phím 2/4/6/8: di chuyển', 'Phím 5: tấn công', 'Phím 0: bản đồ', 'Phím trái: tạm dừng', 'Phím phải: trạng thái'],
        ['Chiêu thức', 'Phím 1/3/7/9/*/#: chiêu', 'Nộ đủ 400: chiêu lớn'], ['Vật phẩm', 'Nhặt tiền, bạc và thuốc.'],
        ['Vũ khí', 'Nâng cấp bằng tiền và bạc.'], ['Nhiệm vụ', 'Làm theo lời dặn để qua ải.'],
        ['Bản đồ', 'Đi qua các phòng để tới cuối ải.'], ['Đánh giá', 'Qua ải nhanh để được hạng cao.']]
TEXTS['other/help.xtx'] = sum([(p + [''] * 11)[:11] for p in HELP], [])[:73]

def midi(notes):   # Standard MIDI File, format 0, one track
    ev = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'           # tempo 500000 us, program 0
    for n in notes:
        ev += bytes([0x00, 0x90, n, 0x60, 0x60, 0x80, n, 0x00])   # on, 96 ticks, off
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def main():
    # constructor tables (GameEngine.2 loadData)
    npc = {'act': B([]), 'act_xz': B([]), 'act_xzx': B([]), 'move': S([]), 'moveR': BT([]),   # unread: empty
           'a_e_b': S([]), 'a_e_m': S([]), 'a_e': B([]), 'a_e_p': B([]), 'man_act': B([]), 'man_skill': B([]),
           's1': I(sum([[2 * L, L, 10 * L, 50 * (L + 1) * (L + 2)] for L in range(99)], [])),   # levelStride 4
           's2': I([]), 's3': I([]), 'up': I(sum([[0, 5 * w, 10 * w, 100 * w, 10 * w] for w in range(10)], [])),  # statStride 5
           'icon': B(list(range(15))), 's0': B([100, 10, 10, 20] + [0] * 16), 's_1': B([]),
           'a2_id': B([10 + i for i in range(15)]), 'a2_prop': B([30 + i for i in range(15)]), 'room_shu': B([0] * 150),
           'oneal': S([]), 'manx': B([]), 'duel': B([1]), 'duel1': B([0]), 'name': B([48 + i % 8 for i in range(17)])}
    for k, v in npc.items():
        put('npc/%s.data' % k, v)
    put('task/war.data', B(sum([[k + 1, 1] for k in range(10)], [])))
    put('task/fight.data', S([]))
    put('task/g1.data', I([-300, -200, -120, 0, 5, 10, 20, 0, 50, 75, 90, 0, 30, 60, 90, 0]))
    put('task/g2.data', B([10, 20, 30]))
    put('task/path.data', BT([]))
    put('task/task.data', S(sum([[0, m, 1, 0] for m in range(11)], [])))   # mission m: 1 condition, row m
    put('task/condition.data', S(sum([[1, -1, BOSS[m]] for m in range(11)], [])))   # type 1: a kill in room BOSS[m]
    d1 = []
    for t in range(77):
        rnd, room, _ = AUTO.get(t, (99, 0, ''))
        d1 += [0, rnd + 1, room, 0]
    put('other/d1.data', S(d1))
    put('other/d2.data', ST([[1 + sorted(AUTO).index(t)] if t in AUTO else [0] for t in range(77)]))
    put('other/d3.data', S([8] * len(LINES)))
    put('other/d4.data', S([0] * len(LINES)))
    put('other/d5.data', S([0] * len(LINES)))
    put('mid/mlist.data', B([1, 1, 2, 3, 1, 2, 3, 3, 1, 1, 1, 1]))   # by musicStates position
    for i, notes in {1: [60, 64, 67, 72], 2: [57, 60, 64, 62], 3: [72, 67, 64, 60]}.items():
        put('mid/%d.mid' % i, midi(notes))
    # two-section tables: ranges in A (start, end in shorts), pieces of 5 in B
    put('other/fengmian.data', TWO([5 * k for k in range(28)], sum([[37, k, 16 + 8 * k, 120, 0] for k in range(27)], [])))
    put('other/bailianji.data', TWO([5 * k for k in range(24)], sum([[13, k, 0, 0, 0] for k in range(23)], [])))
    put('other/zuizhongwuqi.data', TWO([0, 5, 10, 15, 20], sum([[14, k, -8, -16, 0] for k in range(4)], [])))
    put('other/xiaoditu.data', TWO([5 * k for k in range(12)], [46, 3, 200, 10, 0] * 11))
    # NPC animation files
    for i, name in enumerate(RECORDS):
        put('npc/%s.data' % name, npc_file(i))
    for name in NAMES_B + ['fengmian_move']:
        put('npc/%s.data' % name, npc_file(0))
    for s in ROOMS:
        stage(s)
    for s in range(11):
        put('npc/man%d.data' % s, man(s))
    for path, lines in TEXTS.items():
        text(path, lines)
    # pictures
    for n in [1, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 32, 34, 35, 37, 40, 42, 43, 44, 46, 47]:
        if n == NPC_SHEET:
            grid_sheet(n, 32, 48, 4, 2)
        else:
            grid_sheet(n, 16, 16, 8, 8)
    for z, n in [(z, 4) for z in range(4)] + [(z, 18) for z in range(5, 9)] + [(z, 11) for z in range(10, 14)]:
        pal = bytes(sum(palette(n + z + 1), ()))
        put('pic/%d.zf' % z, box(pal + struct.pack('>I', zlib.crc32(b'PLTE' + pal))))
    put('pic/0.png', pack([flat(240, 320, (20, 20, 60)), flat(200, 80, (200, 60, 40))]))
    put('pic/41.png', pack([flat(100, 100, COLS[i % 7]) for i in range(10)]))
    for i, n in enumerate([28, 29, 30, 31, 45]):   # theme packs: image 0 wall 240x150, image 1 floor 240x122
        put('pic/%d.png' % n, pack([flat(240, 150, COLS[i]), flat(240, 122, tuple(v // 2 for v in COLS[i]))]))
    put('pic/yun.png', flat(240, 40, (230, 240, 250)))
    put('pic/load.png', png(240, 43, [(0, 0, 0), (240, 240, 240)],
                            lambda x, y: 1 if x < 2 or x > 237 or y < 2 or y > 40 else 0, trns=[0]))
    for n, c in [(47, (40, 20, 20)), (48, (20, 40, 20)), (49, (20, 20, 40))]:
        put('pic/%di.png' % n, flat(240, 320, c))

if __name__ == '__main__':
    main()
