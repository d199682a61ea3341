/*
 * Creates and versions a local SQLite database holding settings, events, missions, missionaries,
 * members and daily attendance tables, and offers one insert and two queries on the events table.
 * The SQLiteOpenHelper base calls onCreate when no database file exists yet and onUpgrade when the
 * stored version is lower than DB_VERSION. This onUpgrade drops every table and reruns onCreate,
 * so all stored rows are lost whenever the version goes up. The insert and the query methods open
 * the database through the helper, so whichever runs first may trigger that creation or upgrade.
 * The month query matches stored dates by a year-month text prefix.
 */
package com.ralvovia.metodista;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file in the app's private storage; changing it makes the helper start a
     * new, empty database.
     */
    private static final String DB_NAME = "eventos.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which wipes and rebuilds every
     * table.
     */
    private static final int DB_VERSION = 6;

    /**
     * The database is not opened here; the base class only opens it on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates all eight tables, seeds the settings table with a row whose id is 1, and adds
     * indexes. After creation that settings row exists, so code can update id 1 rather than
     * insert. The ON DELETE CASCADE on misioneros_detalles takes effect only when SQLite foreign
     * key enforcement is switched on for the connection. This method is also called from onUpgrade
     * to rebuild the schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // =========================
        // Tabla de ajustes
        // =========================
        db.execSQL(
                "CREATE TABLE ajustes (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "nombreUsuario TEXT," +
                "nombreIglesia TEXT," +
                "distrito TEXT," +
                "lat TEXT," +
                "lon TEXT" +
                ")"
        );

        // Insertar registro inicial
        db.execSQL("INSERT INTO ajustes (id) VALUES (1)");

        // =========================
        // Tabla de eventos
        // =========================
        db.execSQL(
                "CREATE TABLE events (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date DATE," +
                "event_type TEXT," +
                "data_json TEXT," +
                "total INTEGER," +
                "synced INTEGER DEFAULT 0," +
                "created_at TEXT DEFAULT CURRENT_TIMESTAMP" +
                ")"
        );

        // =========================
        // Tabla de misiones
        // =========================
        db.execSQL(
                "CREATE TABLE misiones (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "nombre TEXT NOT NULL," +
                "misionero_id INTEGER DEFAULT 0," +
                "lat TEXT DEFAULT NULL," +
                "lon TEXT DEFAULT NULL," +
                "distancia_iglesia DOUBLE DEFAULT 0.00," +
                "imagen TEXT DEFAULT NULL," +
                "fecha_creada TEXT DEFAULT NULL," +
                "iglesia_pertenece TEXT DEFAULT NULL," +
                "distrito TEXT DEFAULT NULL," +
                "visitantes_fieles INTEGER DEFAULT 0," +
                "otros_visitantes INTEGER DEFAULT 0," +
                "testimonio TEXT DEFAULT NULL," +
                "agradecimientos TEXT DEFAULT NULL," +
                "deleted_at TEXT DEFAULT NULL" +
                ")"
        );

        // =========================
        // Tabla de misioneros
        // =========================
        db.execSQL(
                "CREATE TABLE misioneros (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "nombre TEXT NOT NULL," +
                "fecha_nacimiento TEXT DEFAULT NULL," +
                "direccion_particular TEXT DEFAULT NULL," +
                "estado_civil TEXT DEFAULT NULL," +
                "imagen TEXT DEFAULT NULL," +
                "deleted_at TEXT DEFAULT NULL" +
                ")"
        );

        // =========================
        // Tabla de misioneros_detalles
        // =========================
        db.execSQL(
                "CREATE TABLE misioneros_detalles (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "misionero_id INTEGER NOT NULL," +
                "fecha_ingreso TEXT DEFAULT NULL," +
                "cargo TEXT DEFAULT NULL," +
                "observaciones TEXT DEFAULT NULL," +
                "datos_contacto TEXT DEFAULT NULL," +
                "deleted_at TEXT DEFAULT NULL," +
                "FOREIGN KEY (misionero_id) REFERENCES misioneros(id) ON DELETE CASCADE" +
                ")"
        );

        // =========================
        // Tabla de eventos_misiones (asistencia por día)
        // =========================
        db.execSQL(
                "CREATE TABLE eventos_misiones (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "mision_id INTEGER," +
                "date TEXT," +
                "asistencia INTEGER" +
                ")"
        );

        // =========================
        // Tabla de visitas_laicas (total por día)
        // =========================
        db.execSQL(
                "CREATE TABLE visitas_laicas (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "date TEXT," +
                "visitas INTEGER" +
                ")"
        );

        // =========================
        // Tabla de miembros
        // =========================
        db.execSQL(
                "CREATE TABLE miembros (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "nombre TEXT DEFAULT NULL," +
                "genero TEXT DEFAULT 'M'," +
                "fecha_nacimiento TEXT  DEFAULT NULL," +
                "fecha_bautizo TEXT  DEFAULT NULL," +
                "fecha_registro TEXT  DEFAULT NULL," +
                "telefono TEXT  DEFAULT NULL," +
                "tipo_ingreso TEXT  DEFAULT NULL," +
                "activo INTEGER  DEFAULT 1," +
                "fecha_traslado TEXT  DEFAULT NULL," +
                "pastor_recibe TEXT  DEFAULT ''," +
                "pastor_traslada TEXT  DEFAULT ''," +
                "imagen TEXT  DEFAULT NULL," +
                "deleted TEXT DEFAULT NULL," +
                "created_at TEXT DEFAULT CURRENT_TIMESTAMP" +
                ")"
        );

        // Índices para optimizar consultas
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_misiones_nombre ON misiones(nombre)");
        // These indexes cover the name, date and parent-id columns. Dropping a table also drops
        // its indexes, so IF NOT EXISTS only matters if onCreate runs against tables that already
        // exist.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_misiones_fecha_creada ON misiones(fecha_creada)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_misioneros_nombre ON misioneros(nombre)");
        // Lets lookups of a missionary's detail rows by misionero_id avoid a full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_misioneros_detalles_misionero ON misioneros_detalles(misionero_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eventos_misiones_fecha ON eventos_misiones(date)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_eventos_misiones_mision ON eventos_misiones(mision_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_visitas_laicas_fecha ON visitas_laicas(date)");
    }

    /**
     * oldV and newV are ignored, so every version step takes the same path: all eight tables are
     * dropped and then recreated empty. The child table misioneros_detalles is dropped before
     * misioneros, the table it references.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Migración simple: recrear tablas
        db.execSQL("DROP TABLE IF EXISTS misioneros_detalles");
        db.execSQL("DROP TABLE IF EXISTS ajustes");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS misiones");
        db.execSQL("DROP TABLE IF EXISTS misioneros");
        db.execSQL("DROP TABLE IF EXISTS eventos_misiones");
        db.execSQL("DROP TABLE IF EXISTS visitas_laicas");
        db.execSQL("DROP TABLE IF EXISTS miembros");
        // Rebuilds the schema at the current version, including the seeded settings row.
        onCreate(db);
    }

    // Guardar evento
    public long saveEvent(String date, String type, String data_json, int total) {
        // This call may run onCreate or onUpgrade first if the database is new or outdated.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("event_type", type);
        cv.put("data_json", data_json);
        cv.put("total", total);
        // New rows start unsynced. The column already defaults to 0, but setting it here keeps the
        // value explicit.
        cv.put("synced", 0); // Inicialmente no sincronizado
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return db.insert("events", null, cv);
    }

    // Obtener eventos por mes
    public Cursor getEventsByMonth(int year, int month) {
        SQLiteDatabase db = getReadableDatabase();
        // Zero-padding makes the pattern match stored dates written as year-month-day. For
        // example, year Y with month 3 gives "Y-03-%". Without the padding the pattern would be
        // "Y-3-%", which misses "Y-03-15".
        String monthStr = String.format("%02d", month); // Formatear mes con dos dígitos
        String datePattern = year + "-" + monthStr + "-%";
        // LIKE with a trailing % is a prefix match on the date text. ORDER BY date sorts the text,
        // which is chronological only for zero-padded year-month-day strings. The caller must
        // close the returned cursor.
        return db.rawQuery(
                "SELECT * FROM events WHERE date LIKE ? ORDER BY date",
                new String[]{datePattern}
        );
    }

    // Obtener todos los eventos agrupados por tipo
    public Cursor getAllEventsByType() {
        // Returns one row per distinct event_type, with its row count in a column named count,
        // sorted by type. Rows with a NULL type are grouped together into a single row. The caller
        // must close the returned cursor.
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(
                "SELECT event_type, COUNT(*) as count FROM events GROUP BY event_type ORDER BY event_type",
                null
        );
    }
}
