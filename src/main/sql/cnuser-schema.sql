-- cnuser.sqlite: the user's own data (favourites, profile, programmes, restrictions).
-- Attached as "user" to the other connections. Diffs of it are uploaded (DatabaseUtilities),
-- so: types INTEGER / TEXT / BLOB only, no NOT NULL; the diffs key on the first key column (pk 1),
-- else on rowid.

-- One favourite per object and user. The diffs key on id_objet (a user's copy on the account
-- server holds only that user's rows), not on the row number, which differs between copies.
CREATE TABLE Favoris (
	id_objet TEXT,                  -- full object id
	id_utilisateur INTEGER,         -- 0 = anonymous
	ordre INTEGER,
	PRIMARY KEY (id_objet, id_utilisateur)
);

-- One row per field of a user: email, password, civilite, nom, prenom, adresse, cp, ville.
-- type_valeur: 0 text, 1 number, 2 civility ('1'..'3'), 3 postcode, 4 email, 5 URL, 6 phone,
-- 7 password. valeur holds UTF-8 bytes. id_valeur is unique over all users.
CREATE TABLE Utilisateur (
	id_valeur INTEGER PRIMARY KEY,
	id_utilisateur INTEGER,
	nom_valeur TEXT,
	ordre_valeur INTEGER,
	type_valeur INTEGER,
	valeur BLOB
);

-- Codes USER and ANON mark the system programmes.
CREATE TABLE Programmes (
	id_programme INTEGER PRIMARY KEY,
	libelle TEXT,
	description TEXT,
	description_detaillee TEXT,
	code_programme TEXT,
	image BLOB,                     -- plist dict of images (vignette_programme, bandeau_programme, …)
	date_debut TEXT,
	date_fin TEXT
);

CREATE TABLE lien_Programmes_Utilisateur (
	id_programme INTEGER,
	id_utilisateur INTEGER,
	date_debut_validite TEXT,
	date_fin_validite TEXT
);

-- type_element: 1 function, 2 information, 3 object, 4 ad, 5 rubrique; id_element is the object
-- id for 3, the numeric id (as text) otherwise.
CREATE TABLE Restrictions (
	id_element TEXT,
	type_element INTEGER,
	id_programme INTEGER
);
