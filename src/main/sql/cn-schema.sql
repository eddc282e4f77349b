-- cn.sqlite: the main database (rubriques, objects, media, criteria, hours).
-- Dates are TEXT 'yyyy-MM-dd HH:mm:ss' (local time), compared as strings.
-- Object ids: 4-letter type, '-', 10 digits: 'LIEU-0000000001', 'EVMT-…', 'VISI-…'.
-- Keys: one column or none (rowid); no AUTOINCREMENT, no WITHOUT ROWID (diffs and updates key on
-- the first pk column or on rowid). Restrictions, Programmes and lien_Programmes_Utilisateur live
-- only in cnuser.sqlite (attached as "user"); Favoris is in both on purpose.

CREATE TABLE Rubriques (
	id_rub INTEGER PRIMARY KEY,
	id_rub_pere INTEGER,            -- 0 = root
	numberOfChildren INTEGER,
	libelle_rub TEXT NOT NULL,      -- a leading '#' marks a zone
	img_rub BLOB,
	img_tous_rub BLOB,
	epingle_rub BLOB,               -- map pin
	tri_rub TEXT NOT NULL,          -- DIST, ALPHA, DATE, DDESC or USER
	volatile_rub INTEGER,
	ordre_rub INTEGER
);

-- Every listed object of every type; etape = 1 marks a place used only as a visit step.
CREATE TABLE Objets (
	id_objet TEXT PRIMARY KEY,
	libelle_objet TEXT,
	lat_objet REAL,                 -- 0,0 = not localised
	lgt_objet REAL,
	etape INTEGER,
	date_deb_pub TEXT,
	date_fin_pub TEXT,
	mc TEXT                         -- keywords, each preceded by a comma: ',chateau,parc'
);

CREATE TABLE Lieux (
	id_objet TEXT PRIMARY KEY,
	id_objet_LIEU INTEGER,
	libelle_objet TEXT,
	description_resumee_objet TEXT,
	description_detaillee_objet TEXT,
	lat_objet REAL,
	lgt_objet REAL,
	cp_objet TEXT,
	ville_objet TEXT,
	vignette_objet BLOB,
	email_objet_LIEU TEXT,
	tel_objet_LIEU TEXT,
	adresse_objet TEXT,
	information_objet TEXT
);

CREATE TABLE Evenements (
	id_objet TEXT PRIMARY KEY,
	id_objet_EVMT INTEGER,
	libelle_objet TEXT,
	description_resumee_objet TEXT,
	description_detaillee_objet TEXT,
	lat_objet REAL,
	lgt_objet REAL,
	cp_objet TEXT,
	ville_objet TEXT,
	vignette_objet BLOB,
	email_objet_EVMT TEXT,
	tel_objet_EVMT TEXT,
	information_objet TEXT
);

CREATE TABLE Visites (
	id_objet TEXT PRIMARY KEY,
	id_visite INTEGER,
	libelle_visite TEXT,
	description_visite TEXT,
	description_detaillee_visite TEXT,
	information_visite TEXT,
	vignette_visite BLOB,
	email_visite TEXT,
	tel_visite TEXT,
	trace_objet_VISI BLOB,          -- JSON {"driving":{"routes":[{"overview_polyline":{"points":…}}]}}
	adresse_objet TEXT,
	cp_objet TEXT,
	ville_objet TEXT,
	lat_objet REAL,
	lgt_objet REAL
);

CREATE TABLE Etapes (
	id_etape INTEGER PRIMARY KEY,
	id_visite INTEGER,
	id_objet TEXT,
	libelle_etape TEXT,
	ordre_etape INTEGER
);

CREATE TABLE lien_Objets_Rubriques (
	id_objet TEXT,
	id_rub INTEGER
);

CREATE TABLE lien_Objets_Objets (
	id_objet TEXT,
	id_objet_lie TEXT
);

CREATE TABLE Affichage_EVMT (
	id_objet TEXT,
	date_debut TEXT NOT NULL,
	date_fin TEXT NOT NULL
);

-- id_objet is an object id, or 'B-' + object id for content locked until a game is won.
-- Types: I image, A audio, V video (data = URL), J game plist, O special offer plist.
CREATE TABLE Multimedia (
	id_multimedia INTEGER PRIMARY KEY,
	id_objet TEXT,
	id_type_multimedia TEXT,
	data_multimedia BLOB,           -- NULL = not downloaded yet
	ordre_multimedia INTEGER,
	desc_lang_multimedia TEXT
);

CREATE TABLE Criteres (
	id_critere INTEGER PRIMARY KEY,
	affichage_critere INTEGER,      -- parent criterion, 0 = group
	libelle_critere TEXT,
	picto_critere BLOB
);

CREATE TABLE lien_Objets_Criteres (
	id_objet TEXT,
	id_critere INTEGER,
	ordre_critere INTEGER
);

CREATE TABLE Informations (
	id_info INTEGER PRIMARY KEY,
	titre_info TEXT,
	texte_info TEXT,                -- HTML
	picto_info BLOB
);

CREATE TABLE lien_Rubriques_Informations (
	id_info INTEGER,
	id_rub INTEGER,
	pos INTEGER
);

CREATE TABLE Occurences (
	id_occurence INTEGER PRIMARY KEY,
	libelle_occurence TEXT          -- '' = not shown
);

CREATE TABLE Horaires_LIEU (
	id_objet TEXT,
	id_occurence INTEGER,
	date_debut TEXT,
	date_fin TEXT,
	ferme INTEGER                   -- 1 closed, 0 open
);

-- Favourites of older versions, moved to cnuser.sqlite at start; shipped empty.
CREATE TABLE Favoris (
	id_objet TEXT,
	id_type_objet TEXT,
	id_objet_full TEXT,
	ordre_favoris INTEGER
);
