/*
 * Merges downloaded database updates into the app's local SQLite databases and reports the outcome
 * to an optional delegate. A zip archive is extracted into a tmp directory under the external dir.
 * Extracted ".sqlite" files whose names start with "-init-" are copied whole over the matching
 * main, pub or user database, and the remaining files go to processLocalFile. There a ".sqlite"
 * diff file is attached to its target database and applied table by table, using SQL built from
 * each table's schema. Database work is serialized on the shared dbSynchronizer lock, and a
 * successful diff needs the update code and ID set beforehand, because endProcessing builds its
 * key from them.
 */
package com.pelverex.cn;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenlador.commons.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UpdateIntegrator {

    /**
     * Metadata table of a diff file: its first row gives the target database name and the update
     * date, and it is skipped when the data tables are listed.
     */
    private static final String PB_SQL_META_TABLE = "PB_Meta";
    /**
     * Per-row operation column in every diff table, holding 1 (insert), 2 (update) or 3 (delete);
     * it is left out of the copied field list, so it never reaches the target table.
     */
    private static final String PB_SQL_OPERATION_FIELD = "pb_sql_operation_type";
    /**
     * Used as both key and copied column when a diff table declares no primary key.
     */
    private static final String PB_SQL_SQLITE_ROWID_FIELD = "rowid";
    private static final Integer PB_SQL_OPERATION_INSERT = 1;
    private static final Integer PB_SQL_OPERATION_UPDATE = 2;
    private static final Integer PB_SQL_OPERATION_DELETE = 3;

    /**
     * Removes target ("old") rows whose key matches a diff ("main") row marked delete; %2$s is the
     * key join clause.
     */
    private static final String SQL_DELETE_FORMAT = "DELETE FROM old.%1$s WHERE EXISTS (SELECT 1 FROM main.%1$s WHERE %2$s AND main.%1$s.%3$s=%4$d)";
    /**
     * Marks as update every diff row whose key already exists in the target, whatever its original
     * mark, so a row sent as an insert for an existing key is merged instead of inserted.
     */
    private static final String SQL_CHANGE_UPDATE_STATUS_FORMAT = "UPDATE main.%1$s SET %2$s=%3$d WHERE EXISTS (SELECT 1 FROM old.%1$s WHERE %4$s);";
    /**
     * Copies the rows still marked insert (keys absent from the target after the relabelling) into
     * the target, replacing on a key conflict.
     */
    private static final String SQL_INSERT_FORMAT = "INSERT OR REPLACE INTO old.%1$s (%2$s) SELECT %2$s FROM main.%1$s WHERE main.%1$s.%3$s=%4$d";
    /**
     * Turns an update for a key the target does not have into an insert.
     */
    private static final String SQL_INSERT_2_FORMAT = "INSERT OR REPLACE INTO old.%1$s (%2$s) SELECT %2$s FROM main.%1$s WHERE main.%1$s.%3$s=%4$d AND NOT EXISTS (SELECT 1 FROM old.%1$s WHERE %5$s);";

    private static final String SQL_UPDATE_PART_1_FORMAT = "UPDATE old.%s SET ";
    /**
     * One SET term per non-key column: it takes the diff's value for the matching key, or keeps
     * the target's value when the subquery yields NULL. A NULL in the diff therefore means "leave
     * unchanged", which is why a separate marker is needed to clear a value.
     */
    private static final String SQL_UPDATE_PART_2_FORMAT = "%1$s %2$s=IFNULL((SELECT main.%3$s.%2$s FROM main.%3$s WHERE %4$s),old.%3$s.%2$s)";
    /**
     * Limits the update to target rows that have a matching diff row marked update.
     */
    private static final String SQL_UPDATE_PART_3_FORMAT = " WHERE EXISTS (SELECT 1 FROM main.%1$s WHERE %4$s AND main.%1$s.%2$s=%3$d);";
    private static final String SQL_SET_NULL_PART_1_FORMAT = "UPDATE old.%s SET ";
    /**
     * NULLIF turns a column holding the marker into NULL and leaves every other value as it is.
     */
    private static final String SQL_SET_NULL_PART_2_FORMAT = "%1$s %2$s=NULLIF(%2$s,'%3$s')";
    private static final String SQL_SET_NULL_PART_3_FORMAT = " WHERE EXISTS (SELECT 1 FROM main.%1$s WHERE %4$s AND main.%1$s.%2$s=%3$d);";

    /**
     * Marker meaning "set this column to NULL": the update and insert steps copy it into the
     * target, and the set-null statement then replaces it.
     */
    private static final String PB_SQL_SET_TO_NULL_VALUE = "-pbsetnull-";
    private static final String PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR = "-pbpkvsep-";


    /**
     * Callbacks for the two outcomes of an integration; both receive this integrator so the
     * listener can read the current code and ID.
     */
    public interface UpdateIntegratorDelegate {
        void updateIntegratorDidiFailIntegrationWithError(UpdateIntegrator updateIntegrator, String error);
        void updateIntegratorDidiFinishIntegrationOfUpdateDated(UpdateIntegrator updateIntegrator, Date updateDate);
    }

    /**
     * Read only by endProcessing, which turns code and ID into the key it passes to
     * UpdateDownloader.
     */
    private UpdateManager.CNUpdateCode updateCode;
    private String currentID;
    private UpdateIntegratorDelegate delegate;


    /**
     * Static lock object held by every entry point that touches the databases. Java monitors are
     * reentrant, so processZipData can hold it while calling processInitialSQLiteFile and
     * processLocalFile, which take it again.
     */
    public static final Byte dbSynchronizer = 0;

    public void setCurrentId(String id) {
        currentID = id;
    }
    public void setCurrentUpdateCode(UpdateManager.CNUpdateCode updateCode) {
        this.updateCode = updateCode;
    }
    public void setDelegate(UpdateIntegratorDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Dispatches on the file-name ending; names with any other ending are ignored without any
     * report.
     */
    public void processLocalFile(File localFile) {
        if (localFile.getName().endsWith(".zip")) {
            processLocalZipFile(localFile);
        } else if (localFile.getName().endsWith(".sqlite")) {
            processLocalSQLiteFile(localFile);
        } else if (localFile.getName().endsWith(".json")) {
            processLocalJsonFile(localFile);
        }
    }

    private void processLocalJsonFile(File localFile) {

    }
    /**
     * Applies a diff database file to its target inside one transaction, deletes the diff file,
     * and on success reports the update date stored in its metadata.
     */
    private void processLocalSQLiteFile(File localFile) {
        synchronized (dbSynchronizer) {
            boolean errorOccured = false;
            //Détection de la bdd cible
            Log.i("CNUpdateIntegrator", "CN : Int\u00e9gration de " + localFile.getName());
            // The diff file itself becomes the working connection, so "main" in the generated SQL
            // is the diff and the target is attached below as "old".
            SQLiteDatabase db = SQLiteDatabase.openDatabase(localFile.getAbsolutePath(),null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            String dbName = "";
            String strDateMaj = "";
            // Only the first metadata row is read.
            Cursor cur = db.rawQuery(String.format("SELECT dbname,date FROM %s",PB_SQL_META_TABLE), null);
            if (cur.moveToFirst()) {
                dbName = cur.getString(0);
                strDateMaj = cur.getString(1);
            }
            cur.close();

            // Pattern for a date, a 24-hour time and a time-zone name.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
            Date dateMaj;
            try {
                dateMaj = df.parse(strDateMaj);
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable date does not stop the integration; the delegate then receives the
                // epoch as the update date.
                dateMaj = new Date(0);
            }
            //Récupérer le chemin complet de la bdd et l'attacher à la db temporaire
            File mainDb = BDAccess.getDbPathWithName(dbName);
            // An unknown database name aborts before anything is attached: the diff is closed,
            // deleted and reported as a failure.
            if (mainDb == null) {
                db.close();
                localFile.delete();
                errorWhileProcessing("PB-UPDATEINTEGRATOR-SQLITE-PROCESSING");
                return;
            } else {
                // Serializes only with other code that locks this same File instance.
                synchronized (mainDb) {
                    // The path is wrapped in double quotes inside the ATTACH statement.
                    db.execSQL(String.format("ATTACH \"%s\" as old",mainDb.getAbsolutePath()));

                    // SQLite transactions span attached databases, so a rollback also undoes every
                    // change already made to the target.
                    db.beginTransaction();
                    //Itération sur les tables
                    String sqlTables = "SELECT name FROM sqlite_master WHERE type='table'";
                    // sqlite_master here is the diff's own schema, so only tables present in the
                    // update are processed.
                    cur = db.rawQuery(sqlTables, null);
                    ArrayList<String> tables = new ArrayList<String>(cur.getCount());
                    if (cur.moveToFirst()) {
                        while (!cur.isAfterLast()) {
                            String table = cur.getString(0);
                            if (!table.equals(PB_SQL_META_TABLE))
                                tables.add(table);
                            cur.moveToNext();
                        }
                    }
                    cur.close();

                    for (String table : tables) {
                        if (errorOccured) break;
                        // Tables with no rows in the diff are skipped entirely.
                        cur = db.rawQuery(String.format("SELECT COUNT(*) FROM %s",table), null);
                        int diffCount = 0;
                        if (cur.moveToFirst()) {
                            diffCount = cur.getInt(0);
                        }
                        cur.close();
                        if (diffCount != 0) {
                            //Champs table
                            String sqlFields = String.format("pragma table_info(%s)",table);
                            cur = db.rawQuery(sqlFields, null);
                            ArrayList<String> fields = new ArrayList<String>(cur.getCount());
                            ArrayList<String> pks = new ArrayList<String>();
                            if (cur.moveToFirst()) {
                                while (!cur.isAfterLast()) {
                                    String field = cur.getString(cur.getColumnIndex("name"));
                                    if (!field.equals(PB_SQL_OPERATION_FIELD)) {
                                        fields.add(field);
                                        if (cur.getInt(cur.getColumnIndex("pk")) > 0)
                                            pks.add(field);
                                    }
                                    cur.moveToNext();
                                }
                            }
                            cur.close();

                            //si la table ne comporte pas de pk, on ajoute rowid par defaut
                            if (pks.size() == 0) {
                                // table_info does not list rowid, so it is appended to both lists.
                                // For a table with columns a and b and no key, pks becomes [rowid]
                                // and fields becomes [a,b,rowid], so rowid is also copied into the
                                // target.
                                pks.add(PB_SQL_SQLITE_ROWID_FIELD);
                                fields.add(PB_SQL_SQLITE_ROWID_FIELD);
                            }

                            //Création SQL

                            //Clause where pour jointure main / old
                            String sepAnd = "";
                            // For a table T keyed on (id, lang) this builds "main.T.id=old.T.id
                            // AND main.T.lang=old.T.lang", which is reused by every statement
                            // below.
                            StringBuilder sbJoin = new StringBuilder();
                            for (String pkField : pks) {
                                sbJoin.append(sepAnd).append("main.").append(table).append('.').
                                        append(pkField).append("=old.").append(table).append('.').
                                        append(pkField);
                                sepAnd = " AND ";
                            }
                            String joinClause = sbJoin.toString();

                            //Requête de suppression dans la table cible
                            String sqlDelete = String.format(Locale.US,SQL_DELETE_FORMAT,table,joinClause,PB_SQL_OPERATION_FIELD,PB_SQL_OPERATION_DELETE);
                            //Requête de modification du champ d'opération des lignes à jour
                            String sqlChangeUpdateStatus = String.format(Locale.US,SQL_CHANGE_UPDATE_STATUS_FORMAT,table,PB_SQL_OPERATION_FIELD,PB_SQL_OPERATION_UPDATE,joinClause);

                            //Requête de mise à jour globale de la table cible par jointure entre les deux tables sur les pkFields
                            String sqlUpdate = String.format(SQL_UPDATE_PART_1_FORMAT, table);

                            //Requête d'insertion de lignes nouvelles dans la table cible
                            String sqlInsertFields = "";
                            String sep = "";
                            // Comma-joined column list, shared by the INSERT column list and the
                            // SELECT list; e.g. "id,lang,label".
                            for (String field : fields) {
                                sqlInsertFields = sqlInsertFields + sep + field;
                                sep = ",";
                            }
                            String sqlInsert = String.format(Locale.US,SQL_INSERT_FORMAT,table,sqlInsertFields,PB_SQL_OPERATION_FIELD,PB_SQL_OPERATION_INSERT);
                            // Argument order matches the format's numbered placeholders, with the
                            // join clause as %5$s.
                            String sqlInsert2 = String.format(Locale.US,SQL_INSERT_2_FORMAT,table,sqlInsertFields,PB_SQL_OPERATION_FIELD,PB_SQL_OPERATION_UPDATE,joinClause);

                            //Requête de mise à jour globale de la table cible en passant uniquement les valeurs -pbsetnull- à NULL par jointure entre les deux tables sur les pkFields
                            String sqlSetNull = String.format(SQL_SET_NULL_PART_1_FORMAT, table);

                            sep = "";
                            for (String field : fields) {
                                // Only non-key columns are set, since keys are the join condition.
                                // For T with a label column the UPDATE becomes "UPDATE old.T SET
                                // label=IFNULL((SELECT main.T.label FROM main.T WHERE
                                // <join>),old.T.label)".
                                if (!pks.contains(field)) {
                                    //Ajouter le champ
                                    sqlUpdate += String.format(SQL_UPDATE_PART_2_FORMAT, sep, field, table, joinClause);
                                    //Champs update champ -pbsetnull-
                                    sqlSetNull += String.format(SQL_SET_NULL_PART_2_FORMAT, sep, field, PB_SQL_SET_TO_NULL_VALUE);
                                    sep = ",";
                                }
                            }

                            // sep is "," only if at least one non-key column exists; otherwise the
                            // UPDATE would have an empty SET list, so the other branch leaves out
                            // the update and set-null statements.
                            if (sep.equals(",")) {
                                //Ajouter where
                                sqlUpdate += String.format(Locale.US, SQL_UPDATE_PART_3_FORMAT, table, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_UPDATE, joinClause);
                                //Where champ null -pbsetnull-
                                sqlSetNull += String.format(Locale.US, SQL_SET_NULL_PART_3_FORMAT, table, PB_SQL_OPERATION_FIELD, PB_SQL_OPERATION_UPDATE, joinClause);
                                //Exécution SQL (dans la transaction)
                                try {
                                    // Order matters: deletes run first so deleted keys are not
                                    // relabelled; relabelling precedes the update and the inserts
                                    // so existing keys are updated and only absent keys are
                                    // inserted; set-null runs last to clear markers brought in by
                                    // the update and the second insert.
                                    db.execSQL(sqlDelete);
                                    db.execSQL(sqlChangeUpdateStatus);
                                    db.execSQL(sqlUpdate);
                                    db.execSQL(sqlInsert);
                                    db.execSQL(sqlInsert2);
                                    db.execSQL(sqlSetNull);
                                }
                                catch (SQLException e) {
                                    // On failure the transaction is ended without success, which
                                    // rolls back, then the target is detached, the diff is closed
                                    // and deleted, and a RuntimeException propagates out of both
                                    // synchronized blocks to the caller.
                                    errorWhileProcessing("PB-UPDATEINTEGRATOR-SQLITE-OPERATIONSQUERY");
                                    Log.e("CNUpdateIntegrator", "CN : Erreur dans la requ\u00eate d'int\u00e9gration", e);
                                    db.endTransaction();
                                    db.execSQL("DETACH old");
                                    db.close();
                                    localFile.delete();
                                    throw new RuntimeException(e.getLocalizedMessage());
                                }
                            }
                            else {
                                //Requête de mise à jour globale de la table cible inutile (pas d'autre champ à mettre à jour)
                                try {
                                    // Same sequence without the column update and set-null,
                                    // because there are no non-key columns to change.
                                    db.execSQL(sqlDelete);
                                    db.execSQL(sqlChangeUpdateStatus);
                                    db.execSQL(sqlInsert);
                                    db.execSQL(sqlInsert2);
                                }
                                catch (SQLException e) {
                                    // Same cleanup and rethrow as in the full branch.
                                    errorWhileProcessing("PB-UPDATEINTEGRATOR-SQLITE-OPERATIONSQUERY");
                                    Log.e("CNUpdateIntegrator", "CN : Erreur dans la requ\u00eate d'int\u00e9gration", e);
                                    db.endTransaction();
                                    db.execSQL("DETACH old");
                                    db.close();
                                    localFile.delete();
                                    throw new RuntimeException(e.getLocalizedMessage());
                                }
                            }
                        } //Fin de si count(*) != 0 de la table cible
                    } //Fin d'itération sur les tables

                    // Marking success makes the following endTransaction commit the changes to the
                    // attached target.
                    if(!errorOccured)
                        db.setTransactionSuccessful();
                    //Fermeture des ressources et de la session
                    if(db.isOpen()) {
                        // The transaction is ended before DETACH, since SQLite refuses to detach a
                        // database while a transaction is open.
                        db.endTransaction();
                        db.execSQL("DETACH old");
                        db.close();
                    }
                }//fin de synchronized (mainDb)

                //Suppression du fichier de mise à jour
                localFile.delete();

                if (!errorOccured) {
                    //Tout s'est bien passé, on le signale au delegate et on met à jour la date de mise à jour du programme
                    endProcessing(dateMaj);
                }
                // Logged once processing is over, whether or not success was reported.
                Log.i("CNUpdateIntegrator", "Int\u00e9gration termin\u00e9e");
            } //fin si mainbd != null
        } //fin du synchronized global
    }

    private void processLocalZipFile(File localFile) {

    }

    /**
     * Tolerates null, swallows a close failure and is used on error paths, so the original
     * exception is the one rethrown.
     */
    private static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Public entry point that picks a handler by declared type while holding the database lock.
     */
    public void processDataOfType(File file, UpdateManager.CNUpdateFileType type) {
        synchronized (dbSynchronizer) {
            switch (type) {
                case ZIP:
                    processZipData(file);
                    break;
                case SQLITE:
                    processSQLiteData(file);
                    break;
                case JSON:
                    processJSONData(file);
                    break;
            }
        }
    }
    private void processJSONData(File jsonFile) {

    }

    /**
     * Replaces a whole database with a downloaded initial copy, then records the initial date for
     * the main database.
     */
    private void processInitialSQLiteFile(File sqliteFile) {
        synchronized (dbSynchronizer) {
            Log.i("CNUpdateIntegrator", "CN : Copie du fichier de bdd initial");

            // Name is split on "_": the first part is the date with its "-init-" prefix and the
            // last part is the database file name; e.g. "-init-<14 digits>_foo.db" gives dbName
            // "foo.db".
            String[] dbFileComponents = sqliteFile.getName().split("_");
            String strDateInit = dbFileComponents[0];
            String dbName = dbFileComponents[dbFileComponents.length-1];

            //Détection du fichier main/pub/user correspondant
            File path = null;
            // Compared case-insensitively against the file names of the main, pub and user paths;
            // if none matches, path stays null.
            String lDbName = dbName.toLowerCase(Locale.US);

            if (lDbName.equals(BDAccess.getDbPath().getName().toLowerCase(Locale.US)))
                path = BDAccess.getDbPath();
            else if (lDbName.equals(BDAccess.getDbPubPath().getName().toLowerCase(Locale.US)))
                path = BDAccess.getDbPubPath();
            else if (lDbName.equals(BDAccess.getDbUserPath().getName().toLowerCase(Locale.US)))
                path = BDAccess.getDbUserPath();

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new BufferedInputStream(new FileInputStream(sqliteFile));
                // FileOutputStream truncates the existing database file, so the copy replaces its
                // whole contents.
                os = new BufferedOutputStream(new FileOutputStream(path), 8192);

                int count;
                byte[] b = new byte[2048];
                while ((count = is.read(b)) != -1) {
                    os.write(b, 0, count);
                }
                is.close();
                os.close();

                //Tout s'est bien passé, on supprime le fichier d'origine
                sqliteFile.delete();
            } catch (Exception e) {
                // Both streams are closed before rethrowing as a RuntimeException; the source file
                // is kept.
                closeSilently(is);
                closeSilently(os);
                Log.e("CNUpdateIntegrator", "CN : Erreur de copie du fichier de bdd initial, l'un des fichiers est introuvable", e);
                throw new RuntimeException(e.getLocalizedMessage());
            }


            //Si base principale on change les valeurs dans le fichier de sauvegarde.
            if (path == BDAccess.getDbPath()) {
                //Récupération et parsing de la date

                SimpleDateFormat df = new SimpleDateFormat("'-init-'yyyyMMddkkmmss", Locale.US);
                // The pattern includes the literal "-init-" prefix, so the first name part parses
                // as it is; kk reads hours in the range 1 to 24.
                try {
                    Date dateMaj = df.parse(strDateInit);

                    //Sauvegarde de la date de mise à jour initiale (système de fichier)
                    Properties majInfos = new Properties();
                    // Existing entries are loaded first so that writing the file back keeps keys
                    // for other update codes.
                    if(BDAccess.getMajFilePath().exists()) {
                        FileInputStream fis = new FileInputStream(BDAccess.getMajFilePath());
                        majInfos.loadFromXML(fis);
                        fis.close();
                    }

                    // The initial date is stored under two keys, the FULL code with an empty ID
                    // and with ID "I".
                    String strDateMaj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateMaj);
                    majInfos.setProperty(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FULL, ""), strDateMaj);
                    majInfos.setProperty(UpdateManager.getStringForUpdateCodeWithId(UpdateManager.CNUpdateCode.FULL, "I"), strDateMaj);
                    FileOutputStream fos = new FileOutputStream(BDAccess.getMajFilePath());
                    majInfos.storeToXML(fos, "");
                    fos.close();
                } catch (Exception e) {
                    // A failure here is only printed, because the database copy has already
                    // succeeded.
                    e.printStackTrace();
                }
            } else if (path == BDAccess.getDbUserPath()) {
                List<String> deletePrefixes = new ArrayList<String>();
                updateMAJFileAfterInitialSQLiteFile(deletePrefixes);
            }
        }
    }

    /**
     * Removes from the update-info properties file every key that starts with any of the given
     * prefixes; a missing or unreadable file is only printed.
     */
    private void updateMAJFileAfterInitialSQLiteFile(List<String> deletePrefixes) {
        try {
            FileInputStream fis = new FileInputStream(BDAccess.getMajFilePath());
            Properties majInfos = new Properties();
            majInfos.loadFromXML(fis);
            fis.close();

            ArrayList<String> delete = new ArrayList<String>();
            // Keys are gathered first and removed afterwards, since removing from the properties
            // while iterating its key set would throw ConcurrentModificationException.
            for (Object o : majInfos.keySet()) {
                //vérification des clés : sélection de celles à supprimer
                String key = o.toString();
                for (String prefix : deletePrefixes) {
                    if (key.startsWith(prefix)) {
                        delete.add(key);
                    }
                }
            }
            //Suppression dans le properties
            for (String key : delete) {
                majInfos.remove(key);
            }
            // The file is rewritten only when at least one key was removed.
            if (!delete.isEmpty()) {
                //On met à jour seulement s'il y a modification
                FileOutputStream fos = new FileOutputStream(BDAccess.getMajFilePath());
                majInfos.storeToXML(fos, "");
                fos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void processSQLiteData(File sqliteFile) {

    }

    /**
     * Extracts an update archive into a tmp directory, then integrates its contents.
     */
    private void processZipData(File zipFile) {
        synchronized (UpdateIntegrator.dbSynchronizer) {
            boolean unzipok;
            File toDir = new File(BDAccess.getExternalDir(),"tmp");
            toDir.mkdirs(); //Création du dossier temporaire si absent
            // A missing tmp directory or zip file ends processing without telling the delegate.
            if (!toDir.exists() || !zipFile.exists()) {
                //Dossier temporaire ou fichier zip absent
                return;
            } else {
                //Dézippage du fichier
                try {
                    Decompress d = new Decompress(zipFile, toDir);
                    d.unzip();
                    unzipok = true;
                }
                catch (ZipException e) {
                    e.printStackTrace();
                    // ZipException is a subclass of IOException, so it must be caught first; a
                    // malformed archive is rethrown with its path and size, while other I/O errors
                    // are reported through the delegate.
                    throw new RuntimeException(zipFile.getAbsolutePath() + " " + zipFile.length() + " " + e.getLocalizedMessage());
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    unzipok = false;
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                    unzipok = false;
                }
                // The archive is deleted whatever the extraction result.
                zipFile.delete();
                if (unzipok) {
                    //itérer sur le contenu du dossier
                    File[] initialFiles = toDir.listFiles();
                    // listFiles returns null when the directory cannot be listed.
                    if (initialFiles != null) {
                        //Mise à jour en 2 temps : d'abord les bases initiales, puis les autres fichiers
                        for (File file : initialFiles) {
                            if (file.getName().endsWith(".sqlite") && file.getName().startsWith("-init-"))
                                processInitialSQLiteFile(file);
                        }
                        //Traitement des autres fichiers du dossier
                        for(File file : initialFiles) {
                            // Files starting with "-init-" but not ending in ".sqlite" are skipped
                            // by both passes.
                            if (!file.getName().startsWith("-init-"))
                                processLocalFile(file);
                        }
                    } else {
                        //Extraction impossible
                        errorWhileProcessing("PB-UPDATEINTEGRATOR-ZIP-PROCESSING");
                        return;
                    }
                } else {
                    //Dézippage impossible
                    errorWhileProcessing("PB-UPDATEINTEGRATOR-ZIP-PROCESSING");
                    return;
                }
            }
        }
    }


    public UpdateManager.CNUpdateCode getCurrentUpdateCode() {
        return updateCode;
    }

    public String getCurrentID() {
        return currentID;
    }

    //delegate
    public void errorWhileProcessing(String error) {
        if (delegate != null) {
            delegate.updateIntegratorDidiFailIntegrationWithError(this, error);
        }
    }

    /**
     * After notifying the delegate, marks the key built from the current code and ID as up to date
     * in UpdateDownloader.
     */
    public void endProcessing(Date dateMaj) {
        if (delegate != null) {
            delegate.updateIntegratorDidiFinishIntegrationOfUpdateDated(this,dateMaj);
        }
        UpdateDownloader.setLastCheckedUpdateCodeResultsUpToDateForUpdateCodeAndId(UpdateManager.getStringForUpdateCodeWithId(getCurrentUpdateCode(),getCurrentID()));
    }

    /**
     * Inner class that extracts every file entry of an archive into a target directory.
     */
    protected class Decompress {
        private File _zipFile;
        private File _location;

        // Unzip
        protected Decompress(File zipFile, File location) throws IOException {
            _zipFile = zipFile;
            _location = location;

            // Creates the target directory up front and throws IOException if it cannot be
            // created.
            createDir(_location);
        }

        protected Decompress(String zipFile, String location) throws IOException {
            this(new File(zipFile), new File(location));
        }

        /**
         * Unzip it
         *
         * @throws InterruptedException
         */
        private void unzip() throws ZipException, IOException, InterruptedException {
            // Directory entries are skipped; the parent folders of each file are created as needed
            // instead.
            ZipFile zip = new ZipFile(_zipFile);
            try {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while(entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if(!entry.isDirectory()) {
                        // if the entry is a file, extract it
                        File destination = new File(_location, entry.getName());
                        // An entry whose canonical path resolves outside the target, e.g. "../x",
                        // aborts the whole extraction with an IOException, which processZipData
                        // treats as a failed unzip.
                        if(!isInsideLocation(destination))
                            throw new IOException("Entry outside of target dir: " + entry.getName());
                        if(!destination.getParentFile().exists())
                            destination.getParentFile().mkdirs();
                        InputStream in = zip.getInputStream(entry);
                        // Nested finally blocks close the output and then the input, even when the
                        // copy fails.
                        try {
                            OutputStream out = new FileOutputStream(destination);
                            try {
                                IOUtils.copy(in, out);
                            } finally {
                                out.close();
                            }
                        } finally {
                            in.close();
                        }
                    }
                }
            } finally {
                zip.close();
            }
        }

        private boolean isInsideLocation(File destination) throws IOException {
            String base = _location.getCanonicalPath();
            String target = destination.getCanonicalPath();
            // The separator is appended so a sibling directory does not pass: with base "/a/tmp"
            // the prefix is "/a/tmp/", so "/a/tmp2/x" is rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        private void createDir(File dir) throws IOException {
            Log.i("CNUNZIP", "Creating dir " + dir.getName());
            // An existing directory is accepted; otherwise a failed mkdirs raises IOException.
            if(!dir.exists())
                if(!dir.mkdirs()) throw new IOException("Can not create dir " + dir);
        }
    }
}
