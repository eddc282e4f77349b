package com.pelverex.cn;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Database utilites
 */
public class DatabaseUtilities {
    /**
     * Key under which fillEmptyDB stores a table's primary key name list in its per-table row map.
     */
    public final static String SQLITE_KEY_PRIMARY = "PRIMARY";
    /**
     * Key under which fillEmptyDB stores the TableFields of a table in the same per-table row map.
     */
    public final static String SQLITE_FIELDS = "fields";
    /**
     * Implicit SQLite row id, used as the only key of tables that declare no primary key column.
     */
    public final static String SQLITE_ROWID_FIELD = "rowid";

    /**
     * Column added to every table of the destination database, holding one of the three operation
     * codes below.
     */
    public final static String PB_SQL_OPERATION_FIELD = "pb_sql_operation_type";

    /**
     * Joins the values of one row's key columns into a single string, both in SQL concatenation
     * and in Java, and fillEmptyDB splits on it.
     */
    public final static String PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR = "-pbpkvsep-";

    /**
     * The insert code is also the DEFAULT of the operation column, so rows inserted without that
     * column count as inserts.
     */
    public final static int PB_SQL_OPERATION_INSERT = 1;
    public final static int PB_SQL_OPERATION_UPDATE = 2;
    public final static int PB_SQL_OPERATION_DELETE = 3;

    public final static String PB_SQL_LIST_IDS_SEPARATOR = ",";

    /**
     * A modified value that is this same String object is written like a Java null, as the
     * set-to-null marker.
     */
    public final static String nullString = "nullstring";

    /**
     * Text stored in a modified row's column when the new value is null, so it differs from an
     * unchanged column, which is stored as SQL NULL.
     */
    public final static String PB_SQL_SET_TO_NULL_VALUE = "-pbsetnull-";

    /*
        Type of a field
     */
    public enum SQLiteType {
        SQLITE_INTEGER, // Integer data type
        SQLITE_FLOAT, // Float data type
        SQLITE_BLOB, // Blob data type
        SQLITE_NULL, // Null data type
        SQLITE_TEXT // Text data type
    }

    /*
        Class used to store the field informations
     */
    public static class TableField {
        public String name; // Field name
        /**
         * Upper-cased with the US locale by getFieldsInTable, so later checks compare against
         * names such as INTEGER or BLOB.
         */
        public String type; // Field type
        public boolean primary; // If field is a part of primary key
    }

    /*
        Class to define table fields information
     */
    public static class TableFields {
        /**
         * Holds the single entry rowid when no column of table_info has a pk value of 1.
         */
        public ArrayList<String> primaryKeys; // List of primary keys in table
        public HashMap<String, TableField> fields; // List of fields
    }

    /*
        Class to define a table
     */
    public static class TableInfo {
        public String name; // Table name
        public String sql; // SQL used to create the table
        public TableFields fields; // Fields information
    }

    /*
        Class to define the differences in a table
     */
    public static class TableDiff {
        /**
         * For tables keyed on rowid each entry also carries a rowid value, since the query selects
         * it explicitly.
         */
        public ArrayList<ContentValues> added; // Rows which were been added to the table
        public ArrayList<String> deleted; // Rows which were deleted from the table (We store as a string, the primary key separated by PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR)
        /**
         * Key columns hold the reference database values and changed columns hold the compared
         * database values.
         */
        public HashMap<String, HashMap<String, Object>> modified; // Rows which were modified, represent the fields which were different between new database and old database. The primary key are included in the list of field that was changed. Format is <primary key string representation, changed fields>
    }

    /*
        Join a list to a string with , separator
     */
    static public String joinList(List<?> list) {
        // Uses a comma, so ["a","b"] gives "a,b".
        return joinList(list, PB_SQL_LIST_IDS_SEPARATOR);
    }

    /*
        Join a list to a string with given separator
     */
    static public String joinList(List<?> list, String separator) {
        Object[] tmpElements = new Object[list.size()];
        // The array is presized to the list size, so toArray fills it in place in list order.
        tmpElements = list.toArray(tmpElements);
        return joinArray(tmpElements, separator);
    }

    /*
        Join an array with , separator
     */
    static public String joinArray(Object[] array) {
        return joinArray(array, PB_SQL_LIST_IDS_SEPARATOR);
    }

    /*
        Join an array with given seperator
     */
    static public String joinArray(Object[] array, String separator) {
        return TextUtils.join(separator, array);
    }

    /**
     // Get the fields of a table and the fields which are part of the primary key
     */
    static public TableFields getFieldsInTable(SQLiteDatabase db, String table) {
        // table_info yields one row per column: cid, name, type, notnull, dflt_value, pk, so
        // indexes 1, 2 and 5 are read below.
        String sql = String.format("pragma table_info(%s)", table);
        HashMap<String, TableField> fields = new HashMap<>();
        ArrayList<String> pk_name = new ArrayList<>();
        // rowid is the default key and is removed once, guarded by shifted, when the first key
        // column is seen.
        pk_name.add(SQLITE_ROWID_FIELD);
        boolean shifted = false;
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(1);
            String type = cursor.getString(2);
            // pk is the column's 1-based position in the primary key, or 0 when the column is not
            // part of it; only the value 1 is taken below.
            int pk = cursor.getInt(5);
            if (pk == 1) {
                if (!shifted) {
                    shifted = true;
                    pk_name.remove(0);
                }
                pk_name.add(name);
            }

            TableField field = new DatabaseUtilities.TableField();
            field.name = name;
            // A column declared "integer" is stored as "INTEGER"; an untyped column gets an empty
            // string.
            field.type = type.toUpperCase(Locale.US);
            field.primary = pk == 1;
            fields.put(name, field);
        }
        cursor.close();

        TableFields result = new DatabaseUtilities.TableFields();
        result.primaryKeys = pk_name;
        result.fields = fields;

        return result;
    }

    /**
     // Get all tables created in the database
     */
    static public HashMap<String, TableInfo> getTables(SQLiteDatabase db) {
        HashMap<String, TableInfo> result = new HashMap<String, TableInfo>();
        String sql = "SELECT name,sql FROM sqlite_master WHERE type='table' ORDER BY name ASC";

        Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()) {
            String name = cursor.getString(0);
            String sqlcode = cursor.getString(1);
            // Runs a second query on the same connection while this cursor is still open.
            TableFields fields = DatabaseUtilities.getFieldsInTable(db, name);

            TableInfo table = new DatabaseUtilities.TableInfo();
            table.fields = fields;
            table.name = name;
            table.sql = sqlcode;
            // Keyed by table name, so sqlite_sequence is included when the database has one.
            result.put(name, table);
        }
        cursor.close();

        return result;
    }

    /**
     * Compare the reference DB with another by attaching the other one to the reference DB.
     */
    static public HashMap<String, TableDiff> computeDifferencesBetweenDatabases(File ref, File other) {
        SQLiteDatabase dbRef = SQLiteDatabase.openDatabase(ref.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        try {
        // The schema comes from the reference only, so every table here must also exist in the
        // other file with the same key columns, because the queries below name new.<table>.
        HashMap<String, TableInfo> tables = getTables(dbRef);

        // Fragment that joins key columns in SQL, so a key (id, lang) holding 5 and "fr" compares
        // as the single string "5-pbpkvsep-fr".
        String pkFieldSeparator = String.format("||'%s'||", PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR);

        HashMap<String, TableDiff> result = new HashMap<>();

        // The other file is reachable under the schema name "new" until the DETACH below; the
        // finally block closes the connection if a query fails first.
        dbRef.execSQL(String.format("ATTACH \"%s\" AS new", other.getAbsolutePath()));

        for (TableInfo table : tables.values()) {
            DatabaseUtilities.TableDiff tabDiff = new DatabaseUtilities.TableDiff();
            DatabaseUtilities.TableFields fields = table.fields;
            int pkCount = fields.primaryKeys.size();
            // SELECT * leaves out rowid, so rowid-keyed tables select it explicitly in each query
            // below.
            boolean rowid =
                    (pkCount == 1 && fields.primaryKeys.get(0).equals("rowid"));
            // Cloned so that qualifying the names does not change fields.primaryKeys, which is
            // still needed unqualified to read cursor values.
            ArrayList<String> tabPksNew = (ArrayList<String>)fields.primaryKeys.clone();
            ArrayList<String> tabPksMain = (ArrayList<String>)fields.primaryKeys.clone();
            String tableName = table.name;
            for (int i = 0; i < pkCount; i++) {
                // For table t and key id this gives new.t.id and main.t.id.
                tabPksNew.set(i, String.format("new.%s.%s", tableName, tabPksNew.get(i)));
                tabPksMain.set(i, String.format("main.%s.%s", tableName, tabPksMain.get(i)));
            }

            // New rows
            tabDiff.added = new ArrayList<>();
            String pksNew = joinList(tabPksNew, pkFieldSeparator);
            String pksMain = joinList(tabPksMain, pkFieldSeparator);
            // Added rows are those whose key string exists in new but not in main, e.g. SELECT *
            // FROM new.t WHERE new.t.id NOT IN (SELECT main.t.id FROM main.t).
            String sql = String.format("SELECT %s* FROM new.%s WHERE %s NOT IN (SELECT %s FROM main.%s)",
                    (rowid ? SQLITE_ROWID_FIELD +"," : ""),
                    tableName,
                    pksNew, pksMain,
                    tableName);
            Cursor cursor = dbRef.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                tabDiff.added.add(cv);
            }
            cursor.close();

            // Deleted rows
            tabDiff.deleted = new ArrayList<>();
            // Same query with the databases swapped: key strings in main that no longer exist in
            // new.
            String sqlDeleted = String.format("SELECT %s* FROM main.%s WHERE %s NOT IN (SELECT %s FROM new.%s)",
                    (rowid ? SQLITE_ROWID_FIELD +"," : ""),
                    tableName,
                    pksMain, pksNew,
                    tableName);
            cursor = dbRef.rawQuery(sqlDeleted, null);
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                // Rebuilds the key string in Java, with the separator before every part but the
                // first; a null key value is formatted as the text "null".
                String compiledPks = "";
                String sep = "";
                for (String pkPart : fields.primaryKeys) {
                    compiledPks += String.format("%s%s", sep, cv.getAsString(pkPart));
                    if (sep.length() == 0) {
                        sep = PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR;
                    }
                }
                tabDiff.deleted.add(compiledPks);
            }
            cursor.close();

            // Get modified rows
            if (pkCount < fields.fields.size()) {
                // Index 0 holds main rows whose key also exists in new, index 1 holds new rows
                // whose key also exists in main, each keyed by the key string.
                ArrayList<HashMap<String, ContentValues>> tabsMod = new ArrayList<>();
                tabsMod.add(0, new HashMap<String, ContentValues>());
                tabsMod.add(1, new HashMap<String, ContentValues>());
                // Pass 0 reads from main and filters on new, pass 1 swaps the two roles.
                for (int i = 0; i < 2; i++) {
                    String firstDb = (i == 0 ? "main" : "new");
                    String secondDb = (i == 1 ? "main" : "new");
                    String firstPks = (i == 0 ? pksMain : pksNew);
                    String secondPks = (i == 1 ? pksMain : pksNew);
                    sqlDeleted = String.format("SELECT %s* FROM %s.%s WHERE %s IN (SELECT %s FROM %s.%s)",
                            (rowid ? SQLITE_ROWID_FIELD + "," : ""),
                            firstDb, tableName,
                            firstPks, secondPks,
                            secondDb, tableName);
                    cursor = dbRef.rawQuery(sqlDeleted, null);
                    while (cursor.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
                        String compiledPks = "";
                        String sep = "";
                        for (String pkPart : fields.primaryKeys) {
                            compiledPks += String.format("%s%s", sep, cv.getAsString(pkPart));
                            if (sep.length() == 0) {
                                sep = PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR;
                            }
                        }
                        tabsMod.get(i).put(compiledPks, cv);
                    }
                    cursor.close();
                }

                // Both maps hold the same key strings, since each side was filtered to keys
                // present in the other, so newMod is found for each main key.
                for (String key : tabsMod.get(0).keySet()) {
                    ContentValues mainMod = tabsMod.get(0).get(key);
                    ContentValues newMod = tabsMod.get(1).get(key);

                    HashMap<String, Object> diff = new HashMap<>();
                    // Columns are taken from the new row, so both rows must share the same column
                    // set.
                    for (Map.Entry<String, Object> entry : newMod.valueSet()) {
                        String diffKey = entry.getKey();
                        Object newGet = newMod.get(diffKey);
                        Object mainGet = mainMod.get(diffKey);

                        boolean blobDifferent = false;
                        // Stays true unless both values are byte arrays, which are then compared
                        // byte by byte because array equals compares identity.
                        boolean ignoreBlobDifferent = true;
                        if (mainGet != null && mainGet instanceof byte[]) {
                            if (newGet != null && newGet instanceof byte[]) {
                                ignoreBlobDifferent = false;
                                byte[] blobMain = (byte[]) mainGet;
                                byte[] blobNew = (byte[]) newGet;
                                if (blobMain.length != blobNew.length) {
                                    blobDifferent = true;
                                } else {
                                    // Stops at the first differing byte.
                                    for (int i = 0; i < blobMain.length && !blobDifferent; i ++) {
                                        if (blobMain[i] != blobNew[i]) {
                                            blobDifferent = true;
                                        }
                                    }
                                }
                            }
                        }

                        // A column differs when only one side is null, when non-blob values are
                        // not equal, or when two blobs differ; a Long and a String holding the
                        // same digits count as different.
                        if ((mainGet == null && newGet != null) ||
                                (mainGet != null && newGet == null) ||
                                (ignoreBlobDifferent && mainGet != null && !mainGet.equals(newGet)) ||
                                (blobDifferent && !ignoreBlobDifferent)
                                ) {
                            // The value from the compared database is kept.
                            diff.put(diffKey, newMod.get(diffKey));
                        }
                    }
                    if (diff.size() > 0) {
                        // Created on the first changed row; tables with no change get an empty map
                        // further down.
                        if (tabDiff.modified == null) {
                            tabDiff.modified = new HashMap<>();
                        }
                        if (tabDiff.modified.get(key) == null) {
                            tabDiff.modified.put(key, new HashMap<String, Object>());
                        }
                        // Key columns are written first so each entry can be matched back to its
                        // row, then the changed columns are added.
                        for (String pkPart : fields.primaryKeys) {
                            tabDiff.modified.get(key).put(pkPart, mainMod.get(pkPart));
                        }
                        tabDiff.modified.get(key).putAll(diff);
                    }
                }
            } else {
                tabDiff.modified = new HashMap<>();
            }

            // added and deleted are always set above, so only modified can still be null here,
            // when no row differed.
            if (tabDiff.added == null) {
                tabDiff.added = new ArrayList<>();
            }
            if (tabDiff.deleted == null) {
                tabDiff.deleted = new ArrayList<>();
            }
            if (tabDiff.modified == null) {
                tabDiff.modified = new HashMap<>();
            }
            result.put(
                    tableName,
                    tabDiff);
        }
        // Detached before the connection is closed in the finally block.
        dbRef.execSQL("DETACH new");

        return result;
        } finally {
            dbRef.close();
        }
    }

    /**
     // Fill an empty DB from a DB reference
     */
    static public void fillEmptyDB(final File fileRef, final File fileDest, final HashMap<String, TableDiff> tableDiff) {
        SQLiteDatabase dbRef = SQLiteDatabase.openDatabase(fileRef.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        SQLiteDatabase dbEmpty = null;
        Cursor cursor = null;
        try {
        // Creating the file also creates android_metadata; the reopen uses NO_LOCALIZED_COLLATORS
        // so that table is not kept up by Android when it is dropped.
        dbEmpty = SQLiteDatabase.openOrCreateDatabase(fileDest, null);
        dbEmpty.close();
        dbEmpty = SQLiteDatabase.openDatabase(fileDest.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        // Remove the android_metadata table
        dbEmpty.beginTransaction();
        // Fails if the table is absent, so fileDest must be a new file that openOrCreateDatabase
        // has just set up.
        String sql = "DROP TABLE android_metadata";
        dbEmpty.execSQL(sql);
        dbEmpty.setTransactionSuccessful();
        dbEmpty.endTransaction();

        dbEmpty.beginTransaction();
        // Replays every definition but the internal sequence table, with ' NOT NULL' removed. This lets
        // delete rows hold only key values and modified rows hold nulls for unchanged columns.
        sql = "SELECT REPLACE(sql, ' NOT NULL', '') FROM sqlite_master WHERE sql IS NOT NULL AND name <> 'sqlite_sequence'";
        // No type filter, so indexes, triggers and views are replayed as well, in sqlite_master
        // order.
        cursor = dbRef.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String sqlCreation = cursor.getString(0);
            dbEmpty.execSQL(sqlCreation);
        }
        cursor.close();
        dbEmpty.setTransactionSuccessful();
        dbEmpty.endTransaction();

        // Insert the structure of the DB
        HashMap<String, HashMap<String, Object>> tables = new HashMap<>();
        sql = "SELECT name FROM sqlite_master WHERE type='table' AND name <> 'sqlite_sequence' ORDER BY name ASC";

        cursor = dbRef.rawQuery(sql, null);
        dbEmpty.beginTransaction();
        while (cursor.moveToNext()) {
            ContentValues cv = new ContentValues();
            // The cursor holds only the name column, so cv has just the "name" entry copied into
            // the row map.
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            String name = cv.getAsString("name");
            HashMap<String, Object> row = new HashMap<>();
        TableFields fields = DatabaseUtilities.getFieldsInTable(dbRef, name);
            // The list and the TableFields share the same primaryKeys object.
            row.put(SQLITE_KEY_PRIMARY, fields.primaryKeys);
            row.put(SQLITE_FIELDS, fields);
            for (Map.Entry<String, Object> entry : cv.valueSet()) {
                row.put(entry.getKey(), entry.getValue());
            }

            // Add a rowid field if the table has no declared primary key
            int pkCount = fields.primaryKeys.size();
            // rowid-keyed tables get a synthetic INTEGER rowid field, so added rows bind their
            // rowid value and deleted rows can name rowid as a column.
            if (pkCount == 1 &&
                    fields.primaryKeys.get(0).equals(SQLITE_ROWID_FIELD)) {
                DatabaseUtilities.TableField rowidField = new DatabaseUtilities.TableField();
                rowidField.name = SQLITE_ROWID_FIELD;
                rowidField.type = "INTEGER";
                rowidField.primary = true;
                fields.fields.put(SQLITE_ROWID_FIELD, rowidField);
            }

            tables.put(name, row);

            // Add the operation type column
            sql = String.format("ALTER TABLE `main`.`%s` ADD COLUMN `%s` INTEGER DEFAULT 1", name, PB_SQL_OPERATION_FIELD);
            dbEmpty.execSQL(sql);

            // Create an index on the operation type column

            sql = String.format("CREATE INDEX IF NOT EXISTS `main`.`i_%s_%s` ON `%s` (`%s`)", name, PB_SQL_OPERATION_FIELD, name, PB_SQL_OPERATION_FIELD);
            dbEmpty.execSQL(sql);
        }
        dbEmpty.setTransactionSuccessful();
        dbEmpty.endTransaction();

        // Each table in the diff must be in tables, or the lookup of its fields returns null.
        for (String table : tableDiff.keySet()) {
            if (table.equals("sqlite_sequence")) {
                continue;
            }
            DatabaseUtilities.TableDiff diff = tableDiff.get(table);

            DatabaseUtilities.TableFields tabFields = (DatabaseUtilities.TableFields)tables.get(table).get(SQLITE_FIELDS);
            // Insert the deleted rows, marked with the delete operation
            dbEmpty.beginTransaction();
            for (String deleted : diff.deleted) {
                // For key (id, lang) the string "5-pbpkvsep-fr" splits to ["5", "fr"]; split takes
                // a regex, and this separator holds no special characters.
                String[] arrValues = deleted.split(PB_SQL_PRIMARY_KEY_VALUE_SEPARATOR);
                ArrayList<String> pkValues = new ArrayList<>();
                for (String value : arrValues) {
                    pkValues.add(value);
                }
                ArrayList<String> pks = new ArrayList<>();
                Object tmpPks = tables.get(table).get(SQLITE_KEY_PRIMARY);
                if (tmpPks instanceof ArrayList) {
                    ArrayList tmpAlPks = (ArrayList) tmpPks;
                    for (int i = 0; i < tmpAlPks.size(); i ++) {
                        Object tmpPkName = tmpAlPks.get(i);
                        if (tmpPkName instanceof String) {
                            String pkName = (String) tmpPkName;
                            pks.add(pkName);
                            String type = tabFields.fields.get(pkName).type.toLowerCase(Locale.US);
                            if (!type.equals("INTEGER") &&
                                    !type.equals("FLOAT")) {
                                // sqlEscapeString wraps the value in single quotes and doubles any
                                // quote inside, so O'Neil becomes 'O''Neil'.
                                pkValues.set(i, DatabaseUtils.sqlEscapeString(pkValues.get(i)));
                            }
                        }
                    }
                }
                String joined = TextUtils.join("','", pks);
                // Gives INSERT INTO main.`t` ('id','pb_sql_operation_type') VALUES (<key
                // values>,3); the other columns are left NULL, which the stripped NOT NULL allows.
                sql = String.format(Locale.US, "INSERT INTO main.`%s` ('%s','%s') VALUES (%s,%d)",
                        table,
                        joined, PB_SQL_OPERATION_FIELD,
                        TextUtils.join(",", pkValues), PB_SQL_OPERATION_DELETE);
                dbEmpty.execSQL(sql);
            }
            dbEmpty.setTransactionSuccessful();
            dbEmpty.endTransaction();

            // Add the added rows
            dbEmpty.beginTransaction();
            ArrayList<Object> tabValues = new ArrayList<>();
            // One placeholder per field plus one for the operation column, so 3 fields give
            // "?,?,?,?".
            for (int i = 0; i < tabFields.fields.size() + 1; i ++) {
                tabValues.add("?");
            }
            // Columns are listed in keySet order, and the binding loop walks the same unchanged
            // map, so placeholder positions line up.
            String sqlInsertAdded = String.format(Locale.US, "INSERT INTO main.`%s` ('%s','%s') VALUES (%s)",
                    table,
                    TextUtils.join("','", tabFields.fields.keySet()), PB_SQL_OPERATION_FIELD,
                    TextUtils.join(",", tabValues));

            SQLiteStatement stmtAdded = dbEmpty.compileStatement(sqlInsertAdded);
            for (ContentValues cv : diff.added) {
                if (cv.size() > 0) {
                    // Bindings from the previous row are cleared before binding this one.
                    stmtAdded.clearBindings();
                    int nbFields = tabFields.fields.size();
                    int i = 0;
                    for (String curKey : tabFields.fields.keySet()) {
                        i++;
                        SQLiteType type = SQLiteType.SQLITE_TEXT;
                        String curType = tabFields.fields.get(curKey).type.toUpperCase(Locale.US);

                        // A missing or null column is bound as NULL.
                        if (cv.get(curKey) == null) {
                            cv.putNull(curKey);
                            type = SQLiteType.SQLITE_NULL;
                        } else if (curType.equals("BLOB")) {
                            type = SQLiteType.SQLITE_BLOB;
                        } else if (curType.equals("INTEGER")) {
                            type = SQLiteType.SQLITE_INTEGER;
                        } else if (curType.equals("DOUBLE") ||
                                curType.equals("FLOAT")) {
                            type = SQLiteType.SQLITE_FLOAT;
                        }

                        switch (type) {
                            case SQLITE_INTEGER: stmtAdded.bindLong(i, cv.getAsLong(curKey)); break;
                            case SQLITE_FLOAT: stmtAdded.bindDouble(i, cv.getAsDouble(curKey)); break;
                            case SQLITE_BLOB: stmtAdded.bindBlob(i, cv.getAsByteArray(curKey)); break;
                            case SQLITE_NULL: stmtAdded.bindNull(i); break;
                            case SQLITE_TEXT: stmtAdded.bindString(i, cv.getAsString(curKey)); break;
                        }
                    }
                    // The operation column is the last placeholder, at position field count plus
                    // one.
                    stmtAdded.bindLong(nbFields + 1, PB_SQL_OPERATION_INSERT);
                }
                stmtAdded.executeInsert();
            }
            dbEmpty.setTransactionSuccessful();
            dbEmpty.endTransaction();
            stmtAdded.close();

            // Add modified rows
            dbEmpty.beginTransaction();
            tabValues.set(tabValues.size() - 1, "?");
            // Uses the same column order and placeholder count as the statement for added rows.
            String sqlInsertModified = String.format("INSERT INTO main.`%s` ('%s','%s') VALUES (%s)",
                    table,
                    TextUtils.join("','", tabFields.fields.keySet()), PB_SQL_OPERATION_FIELD,
                    TextUtils.join(",", tabValues));
            SQLiteStatement stmtModified = dbEmpty.compileStatement(sqlInsertModified);
            for (HashMap<String, Object> modified : diff.modified.values()) {
                if (modified.size() > 0) {
                    int nbFields = tabFields.fields.size();

                    // Ordered as the statement's column list, so position i binds column
                    // tabKeyFields[i - 1].
                    String[] tabKeyFields = tabFields.fields.keySet().toArray(new String[0]);
                    String[] tabModifiedKeys = modified.keySet().toArray(new String[0]);
                    boolean isModified = false;
                    for (int i = 1; i <= nbFields; i ++) {
                        String fName = tabKeyFields[i - 1];
                        boolean found = false;
                        for (String s : tabModifiedKeys) {
                            if (s.equals(fName)) {
                                found = true;
                            }
                        }

                        // Columns absent from the diff are bound as NULL, which marks them
                        // unchanged; columns present get their new value.
                        if (found) {
                            SQLiteType type = SQLiteType.SQLITE_TEXT;
                            Object fEscapedValue = modified.get(fName);
                            if (fEscapedValue != null &&
                                    fEscapedValue != nullString) {
                                // Already upper-cased by getFieldsInTable, so the comparisons
                                // below match declared types in any case.
                                String curType = tabFields.fields.get(fName).type;

                                if (curType.equals("BLOB")) {
                                    type = SQLiteType.SQLITE_BLOB;
                                } else if (curType.equals("INTEGER")) {
                                    type = SQLiteType.SQLITE_INTEGER;
                                } else if (
                                        curType.equals("FLOAT") ||
                                                curType.equals("DOUBLE")) {
                                    type = SQLiteType.SQLITE_FLOAT;
                                }
                            } else {
                                // Null values are stored as text markers
                                fEscapedValue = PB_SQL_SET_TO_NULL_VALUE;
                            }

                            switch (type) {
                                case SQLITE_TEXT:
                                    stmtModified.bindString(i, fEscapedValue + ""); break;
                                case SQLITE_BLOB:
                                    // A blob column may hold a String or another object after the
                                    // change, and these are converted to bytes with the default
                                    // charset.
                                    if (fEscapedValue instanceof String) {
                                        stmtModified.bindBlob(i, ((String) fEscapedValue).getBytes());
                                    } else if (fEscapedValue instanceof byte[]) {
                                        stmtModified.bindBlob(i, (byte[])fEscapedValue);
                                    } else {
                                        stmtModified.bindBlob(i, fEscapedValue.toString().getBytes());
                                    }
                                    break;
                                case SQLITE_INTEGER:
                                    // Values outside the long range throw NumberFormatException.
                                    stmtModified.bindLong(i, Long.parseLong(fEscapedValue + "")); break;
                                case SQLITE_FLOAT:
                                    // parseDouble throws NumberFormatException on text that is not
                                    // a number.
                                    stmtModified.bindDouble(i, Double.parseDouble(fEscapedValue + "")); break;
                            }
                        } else {
                            stmtModified.bindNull(i);
                        }
                        isModified = true;
                    }
                    if (isModified) {
                        // tabValues holds field count plus one entries, so this is the last
                        // placeholder, the operation column.
                        stmtModified.bindLong(tabValues.size(), PB_SQL_OPERATION_UPDATE);
                        stmtModified.executeInsert();
                    }
                }
            }
            dbEmpty.setTransactionSuccessful();
            dbEmpty.endTransaction();
        }

        } finally {
            // Runs on success and on failure; a transaction still open here is ended without being
            // marked successful, so its changes are rolled back.
            if (cursor != null) {
                cursor.close();
            }
            if (dbEmpty != null && dbEmpty.isOpen()) {
                if (dbEmpty.inTransaction()) {
                    dbEmpty.endTransaction();
                }
                dbEmpty.close();
            }
            dbRef.close();
        }
    }
}
