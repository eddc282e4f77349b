-- Sample content of cn.sqlite: a small guide of Bourges (47.08 N, 2.39 E).
-- Run by build.sh with the sqlite3 CLI from src/main/sql, after cn-schema.sql. Dates are made from
-- date('now', 'localtime', …) so that they stay relative to the day the database is built.
--
-- Rubriques: 5 Autour de moi (first root: the N° Magik rubrique, LIEU-1 to LIEU-5 by distance),
--   1 Lieux à visiter (11 Monuments, 12 Musées, 13 Parcs et jardins, 14 Sorties en famille
--   [restricted to programme 9], 15 Boutiques et artisans [30 places, more than one page of 25]),
--   2 Agenda (events by date), 3 Visites guidées, 4 #Centre historique (zone).
-- Places: LIEU-1 cathedral (open now; images, locked image, audio, video, quiz), LIEU-2 palace
--   (closed now; order game), LIEU-3 museum (errors game, special offer), LIEU-4 museum (puzzle),
--   LIEU-5 garden (step 3), LIEU-6 marsh (restricted to programme 9), LIEU-7 and LIEU-8 (steps 1
--   and 2 only, etape = 1), LIEU-9 (zone), LIEU-10 (not localised), LIEU-11 (in rubrique 14),
--   LIEU-101 to LIEU-130 (in rubrique 15).
-- Events: EVMT-1 today (linked to LIEU-1), EVMT-2 in 3 and 10 days, EVMT-3 next month (linked to
--   LIEU-1 and LIEU-2), EVMT-4 ended 10 days ago.
-- Visit: VISI-1 (id_visite 1), steps 1..3 at LIEU-7, LIEU-8, LIEU-5, itinerary game 24.
-- Multimedia: 10, 11 images, 12 image without data, 13 locked image (B-LIEU-1), 14 audio, 15 video,
--   16 offer (LIEU-3); games 20 Q (LIEU-1), 21 O (LIEU-2), 22 E (LIEU-3), 23 P (LIEU-4), 24 I (VISI-1).

.read images.sql

INSERT INTO Rubriques (id_rub, id_rub_pere, numberOfChildren, libelle_rub, img_rub, tri_rub, volatile_rub, ordre_rub) VALUES
	(5, 0, 0, 'Autour de moi', (SELECT data FROM img WHERE nom = 'rub_zone'), 'DIST', 0, 0),
	(1, 0, 5, 'Lieux à visiter', (SELECT data FROM img WHERE nom = 'rub_lieux'), 'ALPHA', 0, 1),
	(11, 1, 0, 'Monuments', (SELECT data FROM img WHERE nom = 'rub_monuments'), 'ALPHA', 0, 1),
	(12, 1, 0, 'Musées', (SELECT data FROM img WHERE nom = 'rub_musees'), 'ALPHA', 0, 2),
	(13, 1, 0, 'Parcs et jardins', (SELECT data FROM img WHERE nom = 'rub_parcs'), 'DIST', 0, 3),
	(14, 1, 0, 'Sorties en famille', (SELECT data FROM img WHERE nom = 'rub_famille'), 'ALPHA', 0, 4),
	(15, 1, 0, 'Boutiques et artisans', (SELECT data FROM img WHERE nom = 'rub_boutiques'), 'ALPHA', 0, 5),
	(2, 0, 0, 'Agenda', (SELECT data FROM img WHERE nom = 'rub_agenda'), 'DATE', 0, 2),
	(3, 0, 0, 'Visites guidées', (SELECT data FROM img WHERE nom = 'rub_visites'), 'ALPHA', 0, 3),
	(4, 0, 0, '#Centre historique', (SELECT data FROM img WHERE nom = 'rub_zone'), 'DIST', 0, 4);
-- the icon is also the map pin; root rubriques use it for their "all" row too
UPDATE Rubriques SET epingle_rub = img_rub;
UPDATE Rubriques SET img_tous_rub = img_rub WHERE id_rub_pere = 0;

INSERT INTO Lieux (id_objet, id_objet_LIEU, libelle_objet, description_resumee_objet, description_detaillee_objet, lat_objet, lgt_objet, cp_objet, ville_objet, vignette_objet, email_objet_LIEU, tel_objet_LIEU, adresse_objet, information_objet) VALUES
	('LIEU-0000000001', 1, 'Cathédrale Saint-Étienne', 'Chef-d''œuvre de l''art gothique et ses vitraux.',
		'<p>Commencée vers 1195, la cathédrale est célèbre pour ses cinq portails et ses vitraux.</p><p>Renseignements : <a href="tel://0248000001">02 48 00 00 01</a>, <a href="cn-tel://0248000011?l=Accueil&t=groupes">accueil des groupes</a>, <a href="mailto:accueil@cathedrale.example.org">écrire à l''accueil</a>, <a href="http://www.example.org/cathedrale">site de la cathédrale</a>.</p>',
		47.0822, 2.3995, '18000', 'Bourges', (SELECT data FROM img WHERE nom = 'photo_facade'), 'accueil@cathedrale.example.org', '02 48 00 00 01', 'Place Étienne-Dolet',
		'<p>Ouvert tous les jours. Entrée libre.</p>'),
	('LIEU-0000000002', 2, 'Palais Jacques-Cœur', 'Demeure d''un grand marchand du XVe siècle.',
		'<p>Un palais gothique aux nombreuses tours et escaliers.</p>',
		47.0836, 2.3962, '18000', 'Bourges', NULL, 'palais@example.org', '02 48 00 00 02', '10 bis rue Jacques-Cœur',
		'<p>Fermé pour travaux.</p>'),
	('LIEU-0000000003', 3, 'Musée du Berry', 'Archéologie et histoire du Berry.',
		'<p>Collections gallo-romaines dans l''hôtel Cujas.</p>',
		47.0838, 2.3955, '18000', 'Bourges', NULL, 'musee.berry@example.org', '02 48 00 00 03', '4 rue des Arènes',
		'<p>Tarif réduit avec l''offre spéciale.</p>'),
	('LIEU-0000000004', 4, 'Muséum d''histoire naturelle', 'Faune et flore de la région.',
		'<p>Des salles consacrées aux oiseaux et aux chauves-souris.</p>',
		47.0788, 2.3934, '18000', 'Bourges', NULL, 'museum@example.org', '02 48 00 00 04', 'Allée René-Ménard',
		''),
	('LIEU-0000000005', 5, 'Jardin de l''Archevêché', 'Jardin à la française au pied de la cathédrale.',
		'<p>Parterres, roseraie et vue sur le chevet de la cathédrale.</p>',
		47.0815, 2.4012, '18000', 'Bourges', NULL, '', '', 'Rue des Trois-Maillets',
		''),
	('LIEU-0000000006', 6, 'Marais de Bourges', 'Jardins potagers au fil de l''eau.',
		'<p>Cent trente hectares de jardins que l''on parcourt en barque.</p>',
		47.0905, 2.4065, '18000', 'Bourges', NULL, '', '', 'Boulevard de l''Avenir',
		''),
	('LIEU-0000000007', 7, 'Hôtel Lallemant', 'Hôtel particulier de la Renaissance.',
		'<p>Cour à galeries et plafond à caissons.</p>',
		47.0846, 2.3985, '18000', 'Bourges', NULL, '', '', '6 rue Bourbonnoux',
		''),
	('LIEU-0000000008', 8, 'Promenade des remparts', 'Vestiges de l''enceinte gallo-romaine.',
		'<p>Tours et murailles le long des jardins.</p>',
		47.0829, 2.3941, '18000', 'Bourges', NULL, '', '', 'Rue des Remparts',
		''),
	('LIEU-0000000009', 9, 'Quartier médiéval', 'Maisons à pans de bois autour de la place Gordaine.',
		'<p>Le cœur ancien de la ville.</p>',
		47.0830, 2.3975, '18000', 'Bourges', NULL, '', '', 'Place Gordaine',
		''),
	('LIEU-0000000010', 10, 'Exposition itinérante du musée', 'Une exposition qui se déplace dans les quartiers.',
		'<p>Lieu communiqué chaque semaine.</p>',
		0, 0, '18000', 'Bourges', NULL, '', '', '',
		''),
	('LIEU-0000000011', 11, 'Parc de loisirs du Val d''Auron', 'Lac, aires de jeux et promenades.',
		'<p>Un grand parc autour du lac d''Auron.</p>',
		47.0660, 2.4010, '18000', 'Bourges', NULL, '', '', 'Boulevard du Val d''Auron',
		'');

-- Thirty workshops on a small grid west of the cathedral.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 30)
INSERT INTO Lieux (id_objet, id_objet_LIEU, libelle_objet, description_resumee_objet, description_detaillee_objet, lat_objet, lgt_objet, cp_objet, ville_objet, email_objet_LIEU, tel_objet_LIEU, adresse_objet, information_objet)
SELECT printf('LIEU-%010d', 100 + i), 100 + i, printf('Atelier d''artisan %02d', i), 'Un artisan du centre-ville.', '<p>Céramique, reliure ou ébénisterie.</p>',
	47.0790 + (i % 6) * 0.0008, 2.3920 + (i / 6) * 0.0012, '18000', 'Bourges', '', '', printf('%d rue Mirebeau', i), ''
FROM n;

INSERT INTO Evenements (id_objet, id_objet_EVMT, libelle_objet, description_resumee_objet, description_detaillee_objet, lat_objet, lgt_objet, cp_objet, ville_objet, vignette_objet, email_objet_EVMT, tel_objet_EVMT, information_objet) VALUES
	('EVMT-0000000001', 1, 'Concert d''orgue', 'Récital à la cathédrale.', '<p>Œuvres pour orgue, entrée libre.</p>',
		47.0822, 2.3995, '18000', 'Bourges', NULL, 'accueil@cathedrale.example.org', '02 48 00 00 01', ''),
	('EVMT-0000000002', 2, 'Marché des producteurs', 'Produits du Berry.', '<p>Fruits, légumes et fromages de chèvre.</p>',
		47.0806, 2.3935, '18000', 'Bourges', NULL, '', '', '<p>De 8 h à 13 h.</p>'),
	('EVMT-0000000003', 3, 'Festival des nuits lumière', 'Les monuments s''illuminent.', '<p>Projections sur les façades de la cathédrale et du palais.</p>',
		47.0830, 2.3980, '18000', 'Bourges', NULL, '', '', ''),
	('EVMT-0000000004', 4, 'Exposition de peinture', 'Exposition terminée.', '<p>Peintres de la vallée du Cher.</p>',
		47.0838, 2.3955, '18000', 'Bourges', NULL, '', '', '');

INSERT INTO Visites (id_objet, id_visite, libelle_visite, description_visite, description_detaillee_visite, information_visite, vignette_visite, email_visite, tel_visite, trace_objet_VISI, adresse_objet, cp_objet, ville_objet, lat_objet, lgt_objet) VALUES
	('VISI-0000000001', 1, 'Parcours du centre historique', 'Trois étapes à pied, une heure environ.',
		'<p>De l''hôtel Lallemant au jardin de l''Archevêché, par les remparts.</p>', '<p>Parcours libre, gratuit.</p>',
		(SELECT data FROM img WHERE nom = 'rub_visites'), '', '',
		CAST('{"driving":{"routes":[{"overview_polyline":{"points":"wek~GsmsMvBrNzEzJjCgTjCcV"}}]}}' AS BLOB),
		'6 rue Bourbonnoux', '18000', 'Bourges', 47.0846, 2.3985);

-- Objets repeats id, name and position of each place, event and visit, with its keywords.
INSERT INTO Objets (id_objet, libelle_objet, lat_objet, lgt_objet, etape, mc)
SELECT o.id_objet, o.libelle_objet, o.lat_objet, o.lgt_objet, k.etape, k.mc
FROM (SELECT id_objet, libelle_objet, lat_objet, lgt_objet FROM Lieux
	UNION ALL SELECT id_objet, libelle_objet, lat_objet, lgt_objet FROM Evenements
	UNION ALL SELECT id_objet, libelle_visite, lat_objet, lgt_objet FROM Visites) o
JOIN (SELECT column1 AS id_objet, column2 AS etape, column3 AS mc FROM (VALUES
	('LIEU-0000000001', 0, ',cathedrale,gothique,vitraux,monument'),
	('LIEU-0000000002', 0, ',palais,gothique,monument,histoire'),
	('LIEU-0000000003', 0, ',musee,archeologie,histoire'),
	('LIEU-0000000004', 0, ',museum,musee,nature,animaux'),
	('LIEU-0000000005', 0, ',jardin,parc,fleurs'),
	('LIEU-0000000006', 0, ',marais,jardin,nature,barque'),
	('LIEU-0000000007', 1, ',hotel,renaissance'),
	('LIEU-0000000008', 1, ',remparts,promenade'),
	('LIEU-0000000009', 0, ',quartier,medieval'),
	('LIEU-0000000010', 0, ',exposition,musee'),
	('LIEU-0000000011', 0, ',parc,loisirs,enfants,lac'),
	('EVMT-0000000001', 0, ',concert,orgue,musique,cathedrale'),
	('EVMT-0000000002', 0, ',marche,producteurs'),
	('EVMT-0000000003', 0, ',festival,lumiere,nuit'),
	('EVMT-0000000004', 0, ',exposition,peinture'),
	('VISI-0000000001', 0, ',visite,parcours,remparts'))) k ON k.id_objet = o.id_objet;
INSERT INTO Objets (id_objet, libelle_objet, lat_objet, lgt_objet, etape, mc)
SELECT id_objet, libelle_objet, lat_objet, lgt_objet, 0, ',atelier,artisan,boutique' FROM Lieux WHERE id_objet_LIEU > 100;

-- Places are linked to their root rubrique and to their sub-rubrique; steps-only places to none.
-- The main places are in the N° Magik rubrique 5 too.
INSERT INTO lien_Objets_Rubriques (id_objet, id_rub) VALUES
	('LIEU-0000000001', 5), ('LIEU-0000000002', 5), ('LIEU-0000000003', 5), ('LIEU-0000000004', 5), ('LIEU-0000000005', 5),
	('LIEU-0000000001', 1), ('LIEU-0000000001', 11),
	('LIEU-0000000002', 1), ('LIEU-0000000002', 11),
	('LIEU-0000000003', 1), ('LIEU-0000000003', 12),
	('LIEU-0000000004', 1), ('LIEU-0000000004', 12),
	('LIEU-0000000010', 1), ('LIEU-0000000010', 12),
	('LIEU-0000000005', 1), ('LIEU-0000000005', 13),
	('LIEU-0000000006', 1), ('LIEU-0000000006', 13),
	('LIEU-0000000011', 1), ('LIEU-0000000011', 14),
	('LIEU-0000000009', 4),
	('EVMT-0000000001', 2), ('EVMT-0000000002', 2), ('EVMT-0000000003', 2), ('EVMT-0000000004', 2),
	('VISI-0000000001', 3);
INSERT INTO lien_Objets_Rubriques (id_objet, id_rub)
SELECT id_objet, 1 FROM Lieux WHERE id_objet_LIEU > 100 UNION ALL SELECT id_objet, 15 FROM Lieux WHERE id_objet_LIEU > 100;

INSERT INTO lien_Objets_Objets (id_objet, id_objet_lie) VALUES
	('EVMT-0000000001', 'LIEU-0000000001'),
	('EVMT-0000000003', 'LIEU-0000000001'),
	('EVMT-0000000003', 'LIEU-0000000002');

INSERT INTO Affichage_EVMT (id_objet, date_debut, date_fin) VALUES
	('EVMT-0000000001', date('now', 'localtime') || ' 08:00:00', date('now', 'localtime') || ' 23:59:59'),
	('EVMT-0000000002', date('now', 'localtime', '+3 days') || ' 08:00:00', date('now', 'localtime', '+3 days') || ' 13:00:00'),
	('EVMT-0000000002', date('now', 'localtime', '+10 days') || ' 08:00:00', date('now', 'localtime', '+10 days') || ' 13:00:00'),
	('EVMT-0000000003', date('now', 'localtime', '+1 month') || ' 21:00:00', date('now', 'localtime', '+1 month', '+2 days') || ' 23:59:59'),
	('EVMT-0000000004', date('now', 'localtime', '-20 days') || ' 10:00:00', date('now', 'localtime', '-10 days') || ' 18:00:00');

INSERT INTO Etapes (id_etape, id_visite, id_objet, libelle_etape, ordre_etape) VALUES
	(1, 1, 'LIEU-0000000007', 'Hôtel Lallemant', 1),
	(2, 1, 'LIEU-0000000008', 'Promenade des remparts', 2),
	(3, 1, 'LIEU-0000000005', 'Jardin de l''Archevêché', 3);

INSERT INTO Criteres (id_critere, affichage_critere, libelle_critere) VALUES
	(1, 0, 'Accessibilité'),
	(11, 1, 'Accès en fauteuil roulant'),
	(2, 0, 'Tarif'),
	(21, 2, 'Gratuit'),
	(22, 2, 'Payant');

INSERT INTO lien_Objets_Criteres (id_objet, id_critere, ordre_critere) VALUES
	('LIEU-0000000001', 11, 1), ('LIEU-0000000001', 21, 2),
	('LIEU-0000000002', 22, 1),
	('LIEU-0000000003', 11, 1), ('LIEU-0000000003', 22, 2),
	('LIEU-0000000004', 22, 1),
	('LIEU-0000000005', 11, 1), ('LIEU-0000000005', 21, 2),
	('LIEU-0000000006', 21, 1);

-- Information 3 is restricted to the members' programme (cnuser Restrictions).
INSERT INTO Informations (id_info, titre_info, texte_info, picto_info) VALUES
	(1, 'Bienvenue à Bourges', '<p>Ville d''art et d''histoire au cœur du Berry.</p>', (SELECT data FROM img WHERE nom = 'rub_lieux')),
	(2, 'Se déplacer en ville', '<p>Le centre historique se visite à pied ; parkings gratuits autour des remparts.</p>', NULL),
	(3, 'Espace membres', '<p>Des bons plans réservés aux membres.</p>', NULL);

INSERT INTO lien_Rubriques_Informations (id_info, id_rub, pos) VALUES
	(1, 1, 0),
	(2, 1, 3),
	(3, 1, 99);

INSERT INTO Occurences (id_occurence, libelle_occurence) VALUES
	(1, 'Ouvert tous les jours de 0 h à 24 h'),
	(2, 'Visite guidée des tours à 14 h'),
	(3, 'Fermé pour travaux'),
	(4, '');

-- LIEU-1 is open every day, all day, from a month ago to three months ahead; LIEU-2 is closed now.
WITH RECURSIVE jour(n) AS (SELECT -30 UNION ALL SELECT n + 1 FROM jour WHERE n < 90)
INSERT INTO Horaires_LIEU (id_objet, id_occurence, date_debut, date_fin, ferme)
SELECT 'LIEU-0000000001', 1, date('now', 'localtime', n || ' days') || ' 00:00:00', date('now', 'localtime', (n + 1) || ' days') || ' 00:00:00', 0 FROM jour;
INSERT INTO Horaires_LIEU (id_objet, id_occurence, date_debut, date_fin, ferme) VALUES
	('LIEU-0000000001', 2, date('now', 'localtime', '+1 day') || ' 14:00:00', date('now', 'localtime', '+1 day') || ' 16:00:00', 0),
	('LIEU-0000000002', 3, date('now', 'localtime', '-1 month') || ' 00:00:00', date('now', 'localtime', '+1 year') || ' 00:00:00', 1),
	('LIEU-0000000003', 4, date('now', 'localtime', '+2 days') || ' 10:00:00', date('now', 'localtime', '+2 days') || ' 18:00:00', 0);

INSERT INTO Multimedia (id_multimedia, id_objet, id_type_multimedia, data_multimedia, ordre_multimedia, desc_lang_multimedia) VALUES
	(10, 'LIEU-0000000001', 'I', (SELECT data FROM img WHERE nom = 'photo_facade'), 1, 'La façade occidentale'),
	(11, 'LIEU-0000000001', 'I', (SELECT data FROM img WHERE nom = 'photo_nef'), 2, 'La nef'),
	(12, 'LIEU-0000000001', 'I', NULL, 3, 'Les vitraux'),
	(13, 'B-LIEU-0000000001', 'I', (SELECT data FROM img WHERE nom = 'photo_crypte'), 4, 'La crypte'),
	(14, 'LIEU-0000000001', 'A', (SELECT data FROM img WHERE nom = 'ton'), 1, 'Commentaire audio'),
	(15, 'LIEU-0000000001', 'V', CAST('http://www.example.org/videos/cathedrale.mp4' AS BLOB), 1, 'Vidéo de présentation'),
	(16, 'LIEU-0000000003', 'O', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict>
<key>code</key><string>BERRY-10</string>
<key>idOffreSpeciale</key><integer>1</integer>
<key>libelle</key><string>Entrée à tarif réduit</string>
<key>description</key><string>10 % de réduction sur l''entrée du musée.</string>
<key>conditions</key><string>&lt;p&gt;Une réduction par visiteur, sur présentation de l''offre à l''accueil.&lt;/p&gt;</string>
<key>validite</key><string>Valable jusqu''à la fin de l''année</string>
<key>typeCode</key><string>TEXT</string>
<key>utilisationsInfinies</key><false/>
<key>nbUtilisation</key><integer>2</integer>
<key>grattable</key><true/>
<key>background</key><dict><key>type</key><string>gradient</string><key>parameters</key><dict>
<key>colors</key><array><array><integer>255</integer><integer>248</integer><integer>225</integer><real>1</real></array><array><integer>255</integer><integer>255</integer><integer>255</integer><real>1</real></array></array>
<key>locations</key><array><real>0</real><real>1</real></array>
<key>startPoint</key><array><real>0</real><real>0</real></array>
<key>endPoint</key><array><real>0</real><real>1</real></array>
</dict></dict>
</dict></plist>' AS BLOB), 1, 'Offre spéciale');

-- Games (plists as read by com.pelverex.cn.game): one of each type, each the first game of its object.
INSERT INTO Multimedia (id_multimedia, id_objet, id_type_multimedia, data_multimedia, ordre_multimedia, desc_lang_multimedia) VALUES
	(20, 'LIEU-0000000001', 'J', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict><key>game</key><dict>
<key>game_type</key><string>Q</string>
<key>q_text</key><string>Vers quelle année a commencé la construction de la cathédrale ?</string>
<key>q_descr_image</key><data>' || (SELECT b64 FROM img WHERE nom = 'photo_facade') || '</data>
<key>parameters</key><dict>
<key>answers</key><array>
<dict><key>answer_text</key><string>Vers 1195</string></dict>
<dict><key>answer_text</key><string>Vers 1450</string><key>answer_audio</key><data>' || (SELECT b64 FROM img WHERE nom = 'ton') || '</data></dict>
<dict><key>answer_text</key><string>Vers 1700</string></dict>
</array>
<key>good_answer</key><integer>0</integer>
</dict>
</dict></dict></plist>' AS BLOB), 1, 'Quiz'),
	(21, 'LIEU-0000000002', 'J', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict><key>game</key><dict>
<key>game_type</key><string>O</string>
<key>q_text</key><string>Remettez les formes dans l''ordre : rond, carré, triangle.</string>
<key>parameters</key><dict>
<key>answers</key><array>
<dict><key>image</key><data>' || (SELECT b64 FROM img WHERE nom = 'jeu_rond') || '</data></dict>
<dict><key>image</key><data>' || (SELECT b64 FROM img WHERE nom = 'jeu_carre') || '</data></dict>
<dict><key>image</key><data>' || (SELECT b64 FROM img WHERE nom = 'jeu_triangle') || '</data></dict>
</array>
</dict>
</dict></dict></plist>' AS BLOB), 1, 'Jeu des images dans l''ordre'),
	(22, 'LIEU-0000000003', 'J', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict><key>game</key><dict>
<key>game_type</key><string>E</string>
<key>q_text</key><string>Touchez les deux zones à retrouver.</string>
<key>parameters</key><dict>
<key>background</key><data>' || (SELECT b64 FROM img WHERE nom = 'jeu_fond') || '</data>
<key>answers</key><array>
<string>20,20 80,20 80,70 20,70</string>
<string>150,90 210,90 210,140 150,140</string>
</array>
</dict>
</dict></dict></plist>' AS BLOB), 1, 'Jeu des erreurs'),
	(23, 'LIEU-0000000004', 'J', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict><key>game</key><dict>
<key>game_type</key><string>P</string>
<key>q_text</key><string>Placez chaque pièce dans sa case.</string>
<key>parameters</key><dict>
<key>background</key><data>' || (SELECT b64 FROM img WHERE nom = 'jeu_fond') || '</data>
<key>regions</key><array>
<string>10,10 110,10 110,150 10,150</string>
<string>130,10 230,10 230,150 130,150</string>
</array>
<key>answers</key><array>
<data>' || (SELECT b64 FROM img WHERE nom = 'jeu_rond') || '</data>
<data>' || (SELECT b64 FROM img WHERE nom = 'jeu_carre') || '</data>
</array>
</dict>
</dict></dict></plist>' AS BLOB), 1, 'Puzzle'),
	(24, 'VISI-0000000001', 'J', CAST('<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0"><dict><key>game</key><dict>
<key>game_type</key><string>I</string>
<key>q_text</key><string>Validez chaque étape en flashant le code affiché sur place.</string>
<key>parameters</key><dict>
<key>uuid</key><string>a3c1e6f0-2b4d-4e8a-9c71-0d5f6b7a8e91</string>
<key>ordered</key><false/>
<key>send_results</key><true/>
<key>steps</key><array>
<dict><key>uuid</key><string>1b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f1</string><key>IDEtape</key><integer>1</integer><key>validationMethod</key><string>F</string></dict>
<dict><key>uuid</key><string>2b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f2</string><key>IDEtape</key><integer>2</integer><key>validationMethod</key><string>F</string></dict>
<dict><key>uuid</key><string>3b2c3d4e-5f60-4a71-8b92-a3b4c5d6e7f3</string><key>IDEtape</key><integer>3</integer><key>validationMethod</key><string>F</string></dict>
</array>
</dict>
</dict></dict></plist>' AS BLOB), 1, 'Parcours à valider');
