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
ART = [  # name, shape, w, h, colour
	('btn_radio_checked_24dp', 'oval', 24, 24, '1565C0'), ('btn_radio_unchecked_24dp', 'oval', 24, 24, 'B0BEC5'),
	('btn_radio_unchecked_disabled_24dp', 'oval', 24, 24, 'ECEFF1'), ('custom_btn', 'rect', 96, 40, '1565C0'),
	('google_pay_mark_24', 'rect', 24, 24, '424242'), ('ic_add_white_48dp', 'plus', 48, 48, '00897B'),
	('ic_arrow_back_white_36dp', 'left', 36, 36, '546E7A'), ('ic_arrow_forward_white_36dp', 'right', 36, 36, '37474F'),
	('ic_call_end_white_48dp', 'oval', 48, 48, 'C62828'), ('ic_call_ingoing_color_24dp', 'down', 24, 24, '2E7D32'),
	('ic_call_missed_color_24dp', 'diamond', 24, 24, 'C62828'), ('ic_call_outgoing_color_24dp', 'up', 24, 24, '1565C0'),
	('ic_contact_acount_white_96dp', 'oval', 96, 96, '90A4AE'), ('ic_create_white_96dp', 'rect', 96, 96, '90A4AE'),
	('ic_forgot_password_white_36dp', 'up', 36, 36, 'AD1457'), ('ic_forgot_username_white_36dp', 'rect', 36, 36, '6A1B9A'),
	('ic_mic_off_white_36dp', 'oval', 36, 36, 'C62828'), ('ic_mic_white_36dp', 'oval', 36, 36, '2E7D32'),
	('ic_person_add_white_36dp', 'oval', 36, 36, '00897B'), ('ic_proximity_off_36dp', 'diamond', 36, 36, '9E9E9E'),
	('ic_proximity_on_36dp', 'diamond', 36, 36, '2E7D32'), ('ic_sms_error_color_24dp', 'oval', 24, 24, 'C62828'),
	('ic_sms_success_color_24dp', 'oval', 24, 24, '2E7D32'), ('ic_stat_notify_logo_white_24dp', 'oval', 24, 24, 'FFFFFF'),
	('ic_volume_control_36dp', 'left', 36, 36, 'EF6C00'),
	('icon_bancontact_original_logo_rgb_32dp', 'rect', 32, 32, '005498'), ('icon_mastercard_24dp', 'rect', 24, 24, 'EB001B'),
	('icon_paypal_24dp', 'rect', 24, 24, '003087'), ('icon_visa_48dp', 'rect', 48, 48, '1A1F71'),
	('ideal_logo_24dp', 'rect', 24, 24, 'CC0066'),
	('numpadleftbackground', 'rect', 64, 48, 'CFD8DC'), ('numpadleftselectedbackground', 'rect', 64, 48, 'FFB74D'),
	('numpadrightbackground', 'rect', 64, 48, 'CFD8DC'), ('numpadrightselectedbackground', 'rect', 64, 48, 'FFB74D'),
	('rounded_image_bg_blue', 'oval', 40, 40, '1565C0'), ('rounded_image_bg_grey', 'oval', 40, 40, '9E9E9E'),
	('sms_cloud_receive', 'rect', 48, 32, 'E0E0E0'), ('sms_cloud_send', 'rect', 48, 32, '1565C0'),
	('sym_call_incoming', 'down', 24, 24, '2E7D32'), ('sym_call_missed', 'diamond', 24, 24, 'C62828'),
	('sym_call_outgoing', 'up', 24, 24, '1565C0'),
]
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
