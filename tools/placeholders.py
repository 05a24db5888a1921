#!/usr/bin/env python3
"""Writes the placeholder pictures that the Java code shows to src/main/res/drawable/NAME.png: one solid shape
each, in a colour that tells it apart (a control's states apart), w x h pixels = dp at mdpi.
Run from the project's root: python3 tools/placeholders.py"""
import math, struct, zlib

SHAPES = {
	'oval': lambda x, y: (x - .5) ** 2 + (y - .5) ** 2 <= .25,
	'rect': lambda x, y: True,
	'diamond': lambda x, y: abs(x - .5) + abs(y - .5) <= .5,
	'up': lambda x, y: y >= 2 * abs(x - .5),
	'down': lambda x, y: 1 - y >= 2 * abs(x - .5),
	'left': lambda x, y: x >= 2 * abs(y - .5),
	'right': lambda x, y: 1 - x >= 2 * abs(y - .5),
	'plus': lambda x, y: min(abs(x - .5), abs(y - .5)) <= 1 / 6,
}
ART = [(n, shape, int(w), int(h), colour) for n, shape, w, h, colour in
	(line.split() for line in open('tools/placeholders.txt') if not line.startswith('#'))]  # name, shape, w, h, colour
# the loader's 17 frames: a dot going round, its colour going from blue to cyan
for k in range(17):
	SHAPES[k] = lambda x, y, a=2 * math.pi * k / 17: (x - .5 - .35 * math.sin(a)) ** 2 + (y - .5 + .35 * math.cos(a)) ** 2 <= .15 ** 2
	ART.append(('loader_frame_%d' % (k + 1), k, 48, 48, ''.join('%02X' % int(a + (b - a) * k / 16) for a, b in ((0x15, 0), (0x65, 0xBC), (0xC0, 0xD4)))))

def chunk(kind, data):
	return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

for name, shape, w, h, colour in ART:
	rows = b''
	for j in range(h):  # each pixel's alpha: the share of its 4 x 4 samples inside the shape
		rows += b'\0' + b''.join(bytes.fromhex(colour) + bytes([255 * sum(SHAPES[shape]((i + (s % 4 + .5) / 4) / w,
				(j + (s // 4 + .5) / 4) / h) for s in range(16)) // 16]) for i in range(w))
	with open('src/main/res/drawable/%s.png' % name, 'wb') as out:
		out.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
				+ chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
