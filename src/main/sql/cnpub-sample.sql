-- Sample content of cnpub.sqlite, run by build.sh after cnpub-schema.sql.
-- Ads: 1 loading space CHRG (opens the fiche of LIEU-1), 2 list of rubrique 1 LRUB-1 (opens a list of
-- two places), 3 object list of rubrique 11 LOBJ-11 (opens an HTML page), 4 object list of
-- rubrique 12 LOBJ-12 (restricted to programme 9 in cnuser Restrictions).
-- Ad 5, object list of rubrique 13 LOBJ-13, names one known place and one unknown id: it opens that fiche.

.read images.sql

INSERT INTO Pubs (id_pub, json_pub, url_action, json_action) VALUES
	(1, '{"img":{"type":"image_file","value":"' || (SELECT b64 FROM img WHERE nom = 'pub_chargement') || '","w":320,"h":100}}',
		'cnv-t://pub/list_objets/LIEU-0000000001', '{}'),
	(2, '{"img":{"type":"image_file","value":"' || (SELECT b64 FROM img WHERE nom = 'pub_liste') || '","w":320,"h":50}}',
		'cnv-t://pub/list_objets/LIEU-0000000001,LIEU-0000000003', '{}'),
	(3, '{"img":{"type":"image_file","value":"' || (SELECT b64 FROM img WHERE nom = 'pub_liste') || '","w":320,"h":50}}',
		'cnv-t://pub/html', '{"page":{"type":"html","value":"<h1>Journées du patrimoine</h1><p>Entrée libre dans les monuments.</p>"}}'),
	(4, '{"img":{"type":"image_file","value":"' || (SELECT b64 FROM img WHERE nom = 'pub_liste') || '","w":320,"h":50}}',
		'cnv-t://pub/list_objets/LIEU-0000000004', '{}');

INSERT INTO Affichage (id_pub, espace, date_debut, date_fin) VALUES
	(1, 'CHRG', datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year')),
	(2, 'LRUB-1', datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year')),
	(3, 'LOBJ-11', datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year')),
	(4, 'LOBJ-12', datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year'));

INSERT INTO Pubs (id_pub, json_pub, url_action, json_action) VALUES
	(5, '{"img":{"type":"image_file","value":"' || (SELECT b64 FROM img WHERE nom = 'pub_liste') || '","w":320,"h":50}}',
		'cnv-t://pub/list_objets/LIEU-0000000005,LIEU-0000009999', '{}');
INSERT INTO Affichage (id_pub, espace, date_debut, date_fin) VALUES
	(5, 'LOBJ-13', datetime('now', 'localtime', '-1 month'), datetime('now', 'localtime', '+1 year'));
