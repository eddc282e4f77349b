-- Placeholder images (img/*.png, one solid shape each) and the audio sample, read by the
-- *-sample.sql scripts with the sqlite3 CLI run from src/main/sql. They land in the temporary table
-- img(nom, data, b64), b64 being the standard base64 text of data (for JSON and XML plists).

CREATE TEMP TABLE img (nom TEXT PRIMARY KEY, data BLOB, b64 TEXT);

INSERT INTO img (nom, data) VALUES
	('rub_lieux', readfile('img/rub_lieux.png')),
	('rub_monuments', readfile('img/rub_monuments.png')),
	('rub_musees', readfile('img/rub_musees.png')),
	('rub_parcs', readfile('img/rub_parcs.png')),
	('rub_famille', readfile('img/rub_famille.png')),
	('rub_boutiques', readfile('img/rub_boutiques.png')),
	('rub_agenda', readfile('img/rub_agenda.png')),
	('rub_visites', readfile('img/rub_visites.png')),
	('rub_zone', readfile('img/rub_zone.png')),
	('photo_facade', readfile('img/photo_facade.png')),
	('photo_nef', readfile('img/photo_nef.png')),
	('photo_crypte', readfile('img/photo_crypte.png')),
	('jeu_rond', readfile('img/jeu_rond.png')),
	('jeu_carre', readfile('img/jeu_carre.png')),
	('jeu_triangle', readfile('img/jeu_triangle.png')),
	('jeu_fond', readfile('img/jeu_fond.png')),
	('pub_chargement', readfile('img/pub_chargement.png')),
	('pub_liste', readfile('img/pub_liste.png')),
	('ton', readfile('son/ton.wav'));

-- base64: every 3 bytes (6 hex digits, missing digits count as 0) give 4 characters, n being the
-- number of hex digits left ('=' pads the last group).
CREATE TEMP TABLE b64_groupe AS
WITH RECURSIVE g(nom, h, i) AS (
	SELECT nom, hex(data), 1 FROM img
	UNION ALL
	SELECT nom, h, i + 6 FROM g WHERE i + 6 <= length(h)
)
SELECT nom, i,
	substr(a, v / 262144 + 1, 1) || substr(a, v / 4096 % 64 + 1, 1)
	|| CASE WHEN n >= 4 THEN substr(a, v / 64 % 64 + 1, 1) ELSE '=' END
	|| CASE WHEN n >= 6 THEN substr(a, v % 64 + 1, 1) ELSE '=' END AS q
FROM (
	SELECT nom, i, length(h) - i + 1 AS n,
		'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/' AS a,
		(instr('0123456789ABCDEF', substr(h, i, 1)) - 1) * 1048576
		+ (instr('0123456789ABCDEF', substr(h, i + 1, 1)) - 1) * 65536
		+ (instr('0123456789ABCDEF', substr(h, i + 2, 1)) - 1) * 4096
		+ (instr('0123456789ABCDEF', substr(h, i + 3, 1)) - 1) * 256
		+ (instr('0123456789ABCDEF', substr(h, i + 4, 1)) - 1) * 16
		+ (instr('0123456789ABCDEF', substr(h, i + 5, 1)) - 1) AS v
	FROM g
);

CREATE TEMP TABLE b64_texte AS
WITH RECURSIVE t(nom, i, s) AS (
	SELECT nom, 1, '' FROM img
	UNION ALL
	SELECT t.nom, t.i + 6, t.s || b.q FROM t JOIN b64_groupe b ON b.nom = t.nom AND b.i = t.i
)
SELECT nom, s FROM t WHERE NOT EXISTS (SELECT 1 FROM b64_groupe b WHERE b.nom = t.nom AND b.i = t.i);

UPDATE img SET b64 = (SELECT s FROM b64_texte WHERE b64_texte.nom = img.nom);
