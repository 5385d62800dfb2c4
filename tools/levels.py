#!/usr/bin/env python3
"""Writes the level files that Level.loadLevel reads: src/main/resources/level/27.bin (level 0)
to 33.bin (level 6). Run from the project root: python3 tools/levels.py

Places are given in map tiles (a tile is 512 world units; x.5 is a tile's middle). Names of
points, units and triggers stand for their index in the file wherever a script needs one.
Texts 400-699 are in src/main/resources/text/<language>/levels.txt.
"""
import os
import struct

TILE = 512
WEIGHTS = [7, 2, 3, 10, 2, 6, 1, 1, 2, 2, 4, 1, 1, 5, 3, 3, 1, 3, 5, 5, 4, 1, 1, 1, 3, 4, 3, 1, 1, 1, 1]
# Walls: a group's closed outline, clockwise from its top left corner (x grows to the right, y
# down); each segment's wall tile by its direction (0 along +x, 1 along +y, 2 along -x, 3 along
# -y): high walls at the back, low walls at the front. FLOOR fills the room, marks put 747-749
# on it. Blocks that can move must not touch a wall or another block where they lie.
WALLS = {0: -370, 1: 760, 2: 761, 3: -369}
FLOOR = 746
UP, RIGHT, DOWN, LEFT = 0, 1, 2, 3
# Trigger attributes: ON active, ONCE off after its script, P0 / P1 the player alone (neither:
# both players), LEAVE not again until the player has left the box.
ON, ONCE, P0, P1, LEAVE = 1, 2, 4, 8, 16
# Point actions: 0-3 sliding (UP .. LEFT), REST lying still.
REST = 4
# Unit states: ACTIVE walks and fights, ASLEEP neither (until a script wakes it); a player OUT
# is off the map.
ACTIVE, ASLEEP, OUT = 4, 7, 5


def w(t):
	"""Tile coordinate -> the stored world coordinate (the game adds 512)."""
	return round(t * TILE) - 512


# Script commands (Level.updateScript).
def scene(group, p0, p1, facing): return (0, group, w(p0[0]), w(p0[1]), w(p1[0]), w(p1[1]), facing)
def wait(seconds): return (1, seconds)
def set_type(point, sprite): return (2, point, sprite)
def cards(columns, hits, otherwise=-1): return (3,) + tuple(columns) + (hits, 0, otherwise)
def enable(trigger): return (4, trigger)
def spawner(at, kind, facing, count): return (5, w(at[0]), w(at[1]), kind, facing, count)
PLAY_OFF, PLAY_ON = (6,), (7,)
def disable(trigger): return (8, trigger)
def jump(trigger): return (9, trigger)
def point_state(point, action): return (10, 0, point, action)
def unit_state(unit, state): return (10, 1, unit, state)
def player_state(player, state): return (10, 5, player, state)
COMPLETE, FAILED = (11,), (12,)
def move_point(point, direction, tiles): return (13, 0, point, direction, round(tiles * TILE))
def move_unit(unit, direction, tiles): return (13, 1, unit, direction, round(tiles * TILE))
def move_player(player, direction, tiles): return (13, 5, player, direction, round(tiles * TILE))
def camera(at): return (14, w(at[0]), w(at[1]))
def attack(unit): return (15, 1, unit)
PAUSE = (16,)
def gold(amount): return (17, 6, amount)
def energy(amount): return (17, 7, amount)
def say(text): return (18, text, 0, 0, 0)
def ask(title, yes, no, otherwise=-1): return (19, title, yes, no, otherwise)
def view(group, at): return (20, group, w(at[0]), w(at[1]))
BACK, BLACKJACK, SLOTS = (21,), (22,), (23,)
def note(text, icon=-1): return (24, text, icon)
def reveal(trigger, command, column): return (25, trigger, command, column)
def black(text, icon=-1): return (26, text, icon)
FADE_OUT, FADE_IN, RADAR_ON, RADAR_OFF = (27,), (28,), (29,), (30,)


# Triggers: a box of tiles, a unit's death, a number of units killed in the group.
def box(x1, y1, x2, y2): return ('box', x1, y1, x2, y2)
def death(unit): return ('death', unit)
def kills(count): return ('kills', count)
NEVER = box(0.25, 0.25, 0.5, 0.5)  # inside a wall: only a jump runs it


def room(x1, y1, x2, y2):
	"""A rectangle's corners, clockwise from the top left: its floor is x1..x2-1, y1..y2-1."""
	return [(x1, y1), (x2, y1), (x2, y2), (x1, y2), (x1, y1)]


def points(sprite, *places):
	return [(None, x, y, sprite, REST) for x, y in places]


LEVELS = [
	# Level 0 (the cellar): the first room, the card table (its rules 115-117 show on level 0),
	# a hint that player 1 finds.
	dict(players=((2.5, 2.5), (2.5, 4.5)), facing=RIGHT, groups=[dict(
		music=0, walls=room(1, 1, 11, 8),
		marks=[(7, 1, 11, 3, 747), (1, 6, 3, 8, 748), (10, 7, 11, 8, 749)],
		points=[('crate', 4.5, 3.5, 415, REST), (None, 9.0, 1.5, 495, REST), (None, 8.5, 4.5, 404, REST),
			(None, 4.5, 1.5, 497, REST)]
			+ points(424, (5.5, 1.5), (6.5, 1.5), (4.5, 6.5), (5.5, 6.5), (6.5, 6.5), (7.5, 6.5))
			+ points(446, (9.5, 5.5), (3.5, 5.5)) + points(449, (10.5, 4.5), (6.5, 4.5), (1.5, 1.5)),
		units=[('imp1', 0, 7.5, 2.5, LEFT, ACTIVE), ('imp2', 0, 9.5, 1.5, LEFT, ACTIVE), ('bat', 1, 8.5, 3.5, LEFT, ACTIVE)],
		spare=2,
		triggers=[
			('intro', ON | ONCE | P0, box(2, 2, 3, 3), [say(400), PAUSE, say(401), say(402), note(403, 424)]),
			# ace, six, jack, king and a hidden eight (32: the first answer is right); two hits win 100
			('cards', ON | ONCE | P0 | LEAVE, box(8, 1, 10, 2), [cards([32, 5, 42, 12, 64 | 7, -1], 2), say(404)]),
			('hint', ON | ONCE | P1, box(1, 6, 3, 8), [say(405), reveal('cards', 0, 4)]),
			('exit', ON | P0, box(10, 7, 11, 8), [COMPLETE])])]),

	# Level 1 (the garden): an inner garden behind a gate that a lever opens; a trap, a plate
	# that disarms it and opens a secret, a chest.
	dict(players=((3.5, 10.5), (1.5, 10.5)), facing=UP, groups=[dict(
		music=1, walls=[(1, 1), (7, 1), (7, 3), (5, 3), (5, 5), (9, 5), (9, 12), (1, 12), (1, 5), (3, 5),
			(3, 3), (1, 3), (1, 1)],
		marks=[(1, 5, 2, 6, 748), (6, 8, 8, 9, 749), (1, 1, 2, 3, 749), (5, 5, 6, 6, 747)],
		points=[('door', 4.0, 3.5, 509, REST), ('chest', 6.5, 1.5, 454, REST), (None, 5.5, 5.5, 496, REST),
			(None, 7.5, 6.5, 452, REST), (None, 1.5, 8.5, 405, REST), (None, 3.5, 1.5, 409, REST)]
			+ points(449, (8.5, 5.5), (8.5, 8.5), (4.5, 7.5), (2.5, 2.5), (4.5, 1.5), (5.5, 2.5))
			+ points(446, (1.5, 9.5), (5.5, 10.5), (6.5, 11.5), (3.5, 6.5), (7.5, 5.5))
			+ points(424, (4.5, 9.5), (5.5, 9.5), (6.5, 9.5), (2.5, 6.5), (8.5, 11.5)),
		units=[('ogre', 2, 8.5, 7.0, LEFT, ACTIVE), ('rat1', 3, 2.5, 7.5, RIGHT, ACTIVE),
			('rat2', 3, 7.5, 8.5, LEFT, ACTIVE), ('guard', 2, 2.5, 1.5, RIGHT, ASLEEP)],
		spare=2,
		triggers=[
			('intro', ON | ONCE | P0, box(3, 10, 4, 11), [say(431)]),
			('lever', ON | ONCE | P0 | LEAVE, box(5, 5, 6, 6),
				[ask(420, 421, 422), wait(2), point_state('door', 5), unit_state('guard', ACTIVE), say(423)]),
			('plate', ON | ONCE | P0, box(1, 5, 2, 6), [disable('trap'), enable('bonus'), say(424)]),
			('trap', ON | P0 | LEAVE, box(6, 8, 8, 9), [energy(-10), say(425)]),
			('bonus', ONCE | P0, box(7, 10, 9, 12), [gold(400), say(426)]),
			('open', ON | ONCE | P0, box(5, 1, 6, 3), [say(427), set_type('chest', 449)]),
			('exit', ON | P0 | LEAVE, box(1, 1, 2, 3), [ask(428, 429, 430), jump('finish')]),
			('finish', 0, NEVER, [COMPLETE])])]),

	# Level 2 (the tower): a hall with a boulder before the stairs; upstairs rolling stones, a
	# spawner and a reward for three kills.
	dict(players=((3.5, 7.5), (2.5, 7.5)), facing=UP, groups=[
		dict(music=2, walls=room(1, 1, 9, 9), marks=[(1, 4, 2, 5, 748), (8, 1, 9, 2, 749)],
			points=[('boulder', 7.25, 2.0, 416, REST), (None, 7.5, 7.5, 423, REST), (None, 4.5, 7.5, 453, REST)]
				+ points(415, (6.5, 5.5), (2.5, 5.5))
				+ points(449, (1.5, 1.5), (1.5, 8.5), (8.5, 8.5), (5.5, 8.5), (8.5, 4.5))
				+ points(446, (1.5, 3.5), (4.5, 6.5), (6.5, 6.5), (8.5, 6.5)),
			units=[('sleeper', 1, 7.5, 4.5, LEFT, ASLEEP), ('archer', 4, 3.5, 3.0, DOWN, ACTIVE)],
			spare=1,
			triggers=[
				('intro', ON | ONCE | P0, box(3, 7, 4, 8), [say(445)]),
				('switch', ON | ONCE | P0, box(7, 7, 8, 8),
					[PLAY_OFF, camera((5.5, 3.0)), move_point('boulder', LEFT, 3), attack('sleeper'), PLAY_ON, say(440)]),
				('peek', ON | ONCE | P0, box(1, 4, 2, 5),
					[view(1, (7.5, 5.0)), move_unit('goblin2', UP, 1), PAUSE, BACK, PLAY_ON, say(441)]),
				('gate', ON | P0 | LEAVE, box(8, 1, 9, 2),
					[scene(1, (3.5, 1.5), (2.5, 1.5), DOWN), move_player(0, DOWN, 1.5), energy(50), say(442)])]),
		dict(music=3, walls=room(1, 1, 11, 9), marks=[(5, 4, 7, 6, 747), (1, 8, 2, 9, 748), (10, 8, 11, 9, 749)],
			points=[('roller1', 5.5, 1.5, 408, DOWN), ('roller2', 7.5, 1.5, 408, DOWN), (None, 1.5, 2.5, 504, REST)]
				+ points(449, (1.5, 5.5), (2.5, 7.5), (3.5, 3.5), (4.5, 8.5), (6.5, 8.5), (8.5, 8.5), (9.5, 5.5),
					(10.5, 1.5), (10.5, 3.5))
				+ points(446, (3.5, 6.5), (6.5, 3.5), (8.5, 4.5), (10.5, 6.5))
				+ points(424, (4.5, 1.5), (4.5, 2.5), (4.5, 3.5), (6.5, 1.5), (6.5, 2.5), (8.5, 1.5), (8.5, 2.5),
					(9.5, 1.5), (3.5, 8.5), (2.5, 5.5)),
			units=[('goblin1', 0, 5.5, 6.5, UP, ACTIVE), ('goblin2', 3, 7.5, 6.5, UP, ACTIVE)],
			spare=4,
			triggers=[
				('back', ON | P0 | LEAVE, box(1, 8, 2, 9), [scene(0, (8.5, 3.0), (7.5, 3.5), DOWN)]),
				('horde', ON | ONCE | P0, box(5, 4, 7, 6), [spawner((9.5, 7.5), 0, LEFT, 3), say(443)]),
				('victory', ON | ONCE, kills(3), [gold(700), say(444)]),
				('exit', ON | P0, box(10, 8, 11, 9), [COMPLETE])])]),

	# Level 3 (the harbour): a casino: blackjack (it opens the casino level), the slot machine, a
	# dark corner.
	dict(players=((2.5, 4.5), (1.5, 4.5)), facing=RIGHT, groups=[dict(
		music=3, walls=room(1, 1, 13, 9),
		marks=[(4, 1, 8, 3, 747), (9, 1, 11, 3, 748), (6, 6, 9, 9, 749), (12, 7, 13, 9, 749)],
		points=[(None, 6.0, 1.5, 495, REST), (None, 4.5, 7.5, 506, REST), (None, 3.5, 1.5, 407, REST)]
			+ points(449, (1.5, 1.5), (1.5, 8.5), (3.5, 3.5), (4.5, 5.5), (7.5, 3.5), (10.5, 4.5), (12.5, 1.5),
				(12.5, 3.5), (7.5, 6.5), (8.5, 8.5))
			+ points(446, (3.5, 6.5), (5.5, 4.5), (9.5, 3.5), (11.5, 7.5), (6.5, 8.5), (10.5, 6.5))
			+ points(424, (4.5, 2.5), (8.5, 2.5), (11.5, 2.5), (2.5, 7.5), (6.5, 5.5)),
		units=[('sniper', 6, 7.5, 7.5, LEFT, ASLEEP), ('thug', 1, 11.5, 6.5, LEFT, ACTIVE),
			('rat', 3, 7.5, 2.5, LEFT, ACTIVE)],
		spare=2,
		triggers=[
			('intro', ON | ONCE | P0, box(2, 4, 3, 5), [FADE_OUT, black(460), FADE_IN, PLAY_ON]),
			('blackjack', ON | P0 | LEAVE, box(5, 1, 7, 2), [say(461), BLACKJACK]),
			('slots', ON | P0 | LEAVE, box(9, 1, 11, 2), [say(463), SLOTS]),
			('dark', ON | ONCE | P0, box(5, 6, 6, 9), [RADAR_ON, unit_state('sniper', ACTIVE), say(462)]),
			('light', ON | P0 | LEAVE, box(9, 6, 10, 9), [RADAR_OFF]),
			('exit', ON | P0, box(12, 7, 13, 9), [COMPLETE])])]),

	# Level 4 (the vault): the guardian (the boss), blocks to throw, energy and double damage, a
	# shrine to give up at.
	dict(players=((3.5, 9.5), (2.5, 9.5)), facing=UP, boss='guardian', groups=[dict(
		music=0, walls=room(1, 1, 13, 11), marks=[(12, 10, 13, 11, 748), (11, 1, 13, 2, 749)],
		points=points(415, (4.5, 6.5), (7.5, 3.5)) + points(498, (3.5, 3.5), (9.5, 5.5))
			+ [(None, 2.5, 7.5, 526, REST), (None, 6.5, 9.5, 453, REST), (None, 11.5, 8.5, 504, REST),
				(None, 1.5, 1.5, 506, REST)]
			+ points(449, (1.5, 9.5), (12.5, 5.5), (1.5, 4.5), (6.5, 1.5)) + points(446, (5.5, 1.5), (8.5, 9.5))
			+ points(424, (3.5, 7.5), (5.5, 7.5), (7.5, 7.5), (9.5, 3.5), (11.5, 4.5)),
		units=[('guardian', 1, 10.5, 2.5, DOWN, ACTIVE), ('imp', 0, 6.5, 5.5, LEFT, ACTIVE)],
		spare=2,
		triggers=[
			('intro', ON | ONCE | P0, box(3, 9, 4, 10), [say(484)]),
			('fallen', ON | ONCE, death('guardian'), [gold(100), say(480)]),
			('shrine', ON | P0 | LEAVE, box(12, 10, 13, 11), [ask(481, 482, 483), FAILED]),
			('exit', ON | P0, box(11, 1, 13, 2), [COMPLETE])])]),

	# Level 5 (the palace): both players must stand in the gate; it leads to the ending.
	dict(players=((2.5, 4.5), (1.5, 4.5)), facing=RIGHT, groups=[dict(
		music=1, walls=room(1, 1, 11, 9), marks=[(9, 3, 11, 6, 749), (5, 1, 6, 2, 747)],
		points=points(449, (1.5, 7.5), (10.5, 1.5), (10.5, 8.5)) + points(446, (4.5, 8.5), (7.5, 4.5))
			+ points(424, (3.5, 1.5), (4.5, 1.5), (7.5, 1.5), (3.5, 7.5), (5.5, 7.5)),
		units=[('wraith', 5, 9.5, 1.5, LEFT, ASLEEP), ('archer', 6, 9.5, 7.5, LEFT, ASLEEP),
			('knight', 1, 6.5, 4.5, LEFT, ACTIVE), ('rat', 3, 4.5, 6.5, RIGHT, ACTIVE)],
		spare=2,
		triggers=[
			('intro', ON | ONCE | P0, box(2, 4, 3, 5), [say(500)]),
			('ambush', ON | ONCE | P0, box(6, 1, 9, 9), [unit_state('wraith', ACTIVE)]),
			('second', ON | ONCE, death('wraith'), [unit_state('archer', ACTIVE), say(502)]),
			('fountain', ON | P0 | LEAVE, box(5, 1, 6, 2), [energy(25), say(501)]),
			('gate', ON, box(9, 3, 11, 6), [COMPLETE])])]),

	# Level 6: the bonus room: coins against the clock, for the first player alone.
	dict(players=((4.5, 4.5), (5.5, 4.5)), facing=DOWN, groups=[dict(
		music=2, walls=room(1, 1, 9, 9), marks=[(1, 8, 2, 9, 749)],
		points=[(None, 2.5, 2.5, 406, REST), (None, 6.5, 2.5, 507, REST)]
			+ points(424, (1.5, 1.5), (2.5, 1.5), (3.5, 1.5), (5.5, 1.5), (7.5, 1.5), (8.5, 3.5), (8.5, 5.5),
				(1.5, 3.5), (1.5, 5.5), (3.5, 8.5))
			+ points(446, (4.5, 2.5), (2.5, 6.5), (6.5, 6.5), (8.5, 8.5), (4.5, 8.5))
			+ points(449, (8.5, 1.5), (1.5, 6.5), (6.5, 8.5)),
		units=[('imp', 0, 7.5, 7.5, LEFT, ACTIVE)],
		spare=2,
		triggers=[
			('start', ON | ONCE | P0, box(4, 4, 5, 5), [say(520), player_state(1, OUT), wait(15), say(521), FAILED]),
			('exit', ON | P0, box(1, 8, 2, 9), [COMPLETE])])]),
]


def pack(level):
	"""The bytes of one level file, in the order Level.loadLevel reads them."""
	groups = level['groups']
	names = {}
	for kind in ('points', 'units', 'triggers'):
		index = 0
		for group in groups:
			things = group[kind] + ([None] * group['spare'] if kind == 'units' else [])
			for thing in things:
				if thing and thing[0]:
					assert thing[0] not in names, thing[0]
					names[thing[0]] = index
				index += 1

	def ref(value):
		return names[value] if isinstance(value, str) else value

	boss = ref(level.get('boss', -1))
	p0, p1 = level['players']
	head = struct.pack('>bhhhbhih', len(groups), sum(len(g['points']) for g in groups),
		sum(len(g['units']) + g['spare'] for g in groups), sum(len(g['walls']) - 1 for g in groups),
		sum(len(g['marks']) for g in groups), sum(len(g['triggers']) for g in groups), 0x3FFFFF, boss)
	out = [head, struct.pack('>hhhhb', w(p0[0]), w(p0[1]), w(p1[0]), w(p1[1]), level['facing'])]
	for group in groups:
		out.append(struct.pack('>ibbhh', 0, 0, group['music'], FLOOR, len(group['points'])))
		for _, x, y, sprite, action in group['points']:
			out.append(struct.pack('>hhhb', w(x), w(y), sprite, action))
		out.append(struct.pack('>h', len(group['units']) + group['spare']))
		for _, kind, x, y, facing, state in group['units']:
			out.append(struct.pack('>bhhbb', kind, w(x), w(y), facing, state))
		if group['spare']:
			out.append(struct.pack('>b', 7))
		out.append(struct.pack('>b', len(group['marks'])))
		for x1, y1, x2, y2, tile in group['marks']:
			out.append(struct.pack('>bbbbh', x1 - 1, y1 - 1, x2 - 1, y2 - 1, tile))
		walls = group['walls']
		out.append(struct.pack('>hbb', len(walls) - 1, walls[0][0] - 1, walls[0][1] - 1))
		for (x1, y1), (x2, y2) in zip(walls, walls[1:]):
			direction = 0 if x2 > x1 else 2 if x2 < x1 else 1 if y2 > y1 else 3
			out.append(struct.pack('>bbh', x2 - 1, y2 - 1, WALLS[direction]))
		out.append(struct.pack('>h', len(group['triggers'])))
		for _, attributes, where, script in group['triggers']:
			if where[0] == 'box':
				place = [w(where[1]), w(where[2]), w(where[3]), w(where[4])]
				assert place[0] != -512, 'a box at x 0 reads as a death trigger'
			else:
				place = [-512, 0, 0 if where[0] == 'death' else 1, ref(where[1])]
			out.append(struct.pack('>bhhhhb', attributes, *place, len(script)))
			for command in script:
				assert len(command) == WEIGHTS[command[0]], command
				out.append(struct.pack('>b', command[0]))
				out.append(struct.pack('>%dh' % (len(command) - 1), *[ref(v) for v in command[1:]]))
	return b''.join(out)


def main():
	root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
	for index, level in enumerate(LEVELS):
		with open(os.path.join(root, 'level', '%d.bin' % (27 + index)), 'wb') as out:
			out.write(pack(level))


if __name__ == '__main__':
	main()
