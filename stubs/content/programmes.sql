-- The account server's programme catalogue (CN-User tables Programmes and Restrictions), read by
-- stubs/replacement/Accounts.java after src/main/sql/cnuser-schema.sql. add_program_user looks a
-- code up here and copies its programme and restrictions into the user's database.
-- 1 USER and 2 ANON are the system programmes; 9 'Famille' is given by the code FAMILLE. The app
-- ships the same rows (src/main/sql/cnuser-sample.sql) with their images; a NULL here leaves the
-- app's image as it is.

INSERT INTO Programmes (id_programme, libelle, description, description_detaillee, code_programme, image, date_debut, date_fin) VALUES
	(1, 'Membres', 'Contenus réservés aux membres inscrits.', '', 'USER', NULL, NULL, NULL),
	(2, 'Visiteurs', 'Contenus des visiteurs sans compte.', '', 'ANON', NULL, NULL, NULL),
	(9, 'Famille', 'Sorties et bons plans pour les familles.', '<p>Le marais en barque, le parc du Val d''Auron et des offres pour les enfants.</p>', 'FAMILLE', NULL,
		datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year'));

INSERT INTO Restrictions (id_element, type_element, id_programme) VALUES
	('LIEU-0000000006', 3, 9),
	('14', 5, 9),
	('4', 4, 9),
	('3', 2, 1);
