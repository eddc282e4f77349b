-- cnpub.sqlite: the ads. Pubs is read as p.* by position: keep its first four columns in this order.

CREATE TABLE Pubs (
	id_pub INTEGER PRIMARY KEY,
	json_pub TEXT,                  -- {"img":{"type":"image_file","value":<base64 PNG>,"w":…,"h":…}}
	url_action TEXT,                -- cnv-…://host/list_objets/<id,id> or cnv-…://host/html
	json_action TEXT                -- {"page":{"type":"html","value":<html>}} for html
);

-- An ad is shown in a space while date_debut < now <= date_fin.
CREATE TABLE Affichage (
	id_pub INTEGER,
	espace TEXT,                    -- CHRG, LRUB-<id rubrique>, LOBJ-<id rubrique>
	date_debut TEXT,
	date_fin TEXT
);
