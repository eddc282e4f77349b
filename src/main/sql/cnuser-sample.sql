-- Sample content of cnuser.sqlite, run by build.sh after cnuser-schema.sql. Favourites, users and
-- their programmes come from the app and the server; only the programmes and restrictions ship.
-- Programmes: 1 USER and 2 ANON (system), 9 'Famille' with the code FAMILLE.
-- Restrictions to programme 9: place LIEU-6, rubrique 14, ad 4; to programme 1: information 3.

.read images.sql

INSERT INTO Programmes (id_programme, libelle, description, description_detaillee, code_programme, image, date_debut, date_fin) VALUES
	(1, 'Membres', 'Contenus réservés aux membres inscrits.', '', 'USER', NULL, NULL, NULL),
	(2, 'Visiteurs', 'Contenus des visiteurs sans compte.', '', 'ANON', NULL, NULL, NULL),
	(9, 'Famille', 'Sorties et bons plans pour les familles.', '<p>Le marais en barque, le parc du Val d''Auron et des offres pour les enfants.</p>', 'FAMILLE',
		CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict>
<key>vignette_programme</key><data>' || (SELECT b64 FROM img WHERE nom = 'rub_famille') || '</data>
<key>mini_vignette_programme</key><data>' || (SELECT b64 FROM img WHERE nom = 'rub_famille') || '</data>
<key>bandeau_programme</key><data>' || (SELECT b64 FROM img WHERE nom = 'pub_liste') || '</data>
<key>bandeau_os_programme</key><data>' || (SELECT b64 FROM img WHERE nom = 'pub_liste') || '</data>
<key>image_accueil_programme</key><data>' || (SELECT b64 FROM img WHERE nom = 'pub_chargement') || '</data>
</dict></plist>' AS BLOB),
		datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year'));

INSERT INTO Restrictions (id_element, type_element, id_programme) VALUES
	('LIEU-0000000006', 3, 9),
	('14', 5, 9),
	('4', 4, 9),
	('3', 2, 1);
