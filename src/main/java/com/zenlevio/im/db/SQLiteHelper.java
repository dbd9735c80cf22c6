package com.zenlevio.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlevio.im.Master;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Installs the shipped reference tables (areas, professions, industries, ranks) into the app database.
 */
public class SQLiteHelper {

    /** The asset holding the CREATE TABLE and INSERT statements, one statement per ';'. */
    private static final String ASSET_SQL = "medical.sql";

    /** The tables the asset creates; the work is skipped when all of them exist. */
    private static final String[] TABLES = {"tb_area", "tb_areas", "tb_prof", "tb_indu", "tb_rank"};

    /**
     * Runs the statements of assets/medical.sql, in one transaction, on the database
     * Master.DB_NAME that xUtils opens later. Nothing is done when the tables are already there.
     * A failure is logged and leaves the database as it was.
     */
    public static void copyDatabaseFile(Context context) {
        File dbFile = context.getDatabasePath(Master.DB_NAME);
        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            if (tablesExist(db)) {
                return;
            }
            String[] statements = readAsset(context).split(";");
            db.beginTransaction();
            try {
                for (String statement : statements) {
                    if (!statement.trim().isEmpty()) {
                        db.execSQL(statement);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private static boolean tablesExist(SQLiteDatabase db) {
        for (String table : TABLES) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table});
            try {
                if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
                    return false;
                }
            } finally {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * The asset's text without its "--" comment lines.
     */
    private static String readAsset(Context context) throws IOException {
        StringBuilder sql = new StringBuilder();
        InputStream in = context.getAssets().open(ASSET_SQL);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        return sql.toString();
    }
}
