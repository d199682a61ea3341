/*
 * Lets JavaScript running in a WebView read and change rows of the SQLite table "miembros" through
 * a DBHelper, with records passed in and out as JSON strings. Each data method opens its own
 * database handle from the shared helper, runs one query or update (or one transaction), and
 * closes the handle in finally, so the calls need no particular order. Removal is soft: rows stay
 * in the table with activo set to 0 and deleted filled in, the read methods filter on those
 * columns, and restaurarMiembro undoes it. Failures are caught and logged, then returned as false,
 * "[]", "{}" or "0" instead of being thrown.
 */
package com.ralvovia.metodista;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiembroOperations {

    /**
     * Must be a MainActivity, because selectMiembroImage casts it to one; any other Context makes
     * that call throw ClassCastException.
     */
    Context context;
    private DBHelper dbHelper;
    private final WebView web;

    // CONSTRUCTOR
    public MiembroOperations(Context context, WebView web) {
        this.context = context;
        // One helper per bridge object, shared by every method; each method still opens and closes
        // its own database handle.
        this.dbHelper = new DBHelper(context);
        this.web = web;
    }


    /**
     * Builds a new row from the JSON text; keys missing from it become empty strings, except
     * genero, which defaults to "F". Malformed JSON throws inside the try and comes back as false.
     * The db.close in finally runs after the return value has been computed.
     */
    @JavascriptInterface
    public boolean insertMiembro(String miembroJson) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            JSONObject miembro = new JSONObject(miembroJson);

            ContentValues values = new ContentValues();
            values.put("nombre", miembro.optString("nombre", ""));
            values.put("genero", miembro.optString("genero", "F"));
            values.put("fecha_nacimiento", miembro.optString("fecha_nacimiento", ""));
            values.put("fecha_bautizo", miembro.optString("fecha_bautizo", ""));
            values.put("fecha_registro", miembro.optString("fecha_registro", ""));
            values.put("telefono", miembro.optString("telefono", ""));
            values.put("tipo_ingreso", miembro.optString("tipo_ingreso", ""));
            values.put("pastor_recibe", miembro.optString("pastor_recibe", ""));
            values.put("pastor_traslada", miembro.optString("pastor_traslada", ""));
            values.put("imagen", miembro.optString("imagen", ""));
            // activo is always 1 here, whatever the JSON holds, so a new member counts as active
            // in getMiembros and getTotalMiembrosActivos.
            values.put("activo", 1);

            long result = db.insert("miembros", null, values);
            // SQLiteDatabase.insert reports failure as -1 instead of throwing, so that value is
            // turned into false.
            return result != -1;

        } catch (Exception e) {
            Log.e("insertMiembro", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Overwrites nine columns of the row whose id is in the JSON, leaving fecha_registro and
     * pastor_traslada untouched. Any key absent from the JSON is written as an empty string, so
     * the caller must send the whole record, not only the changed fields.
     */
    @JavascriptInterface
    public boolean updateMiembro(String miembroJson) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            Log.d("updateMiembro: ", miembroJson);
            JSONObject miembro = new JSONObject(miembroJson);

            ContentValues values = new ContentValues();
            values.put("nombre", miembro.optString("nombre", ""));
            values.put("genero", miembro.optString("genero", "F"));
            values.put("fecha_nacimiento", miembro.optString("fecha_nacimiento", ""));
            values.put("fecha_bautizo", miembro.optString("fecha_bautizo", ""));
            values.put("telefono", miembro.optString("telefono", ""));
            values.put("tipo_ingreso", miembro.optString("tipo_ingreso", ""));
            // activo is read as text, and is an empty string when the key is absent.
            values.put("activo", miembro.optString("activo", ""));
            values.put("pastor_recibe", miembro.optString("pastor_recibe", ""));
            values.put("imagen", miembro.optString("imagen", ""));

            String whereClause = "id = ?";
            // A missing id becomes the empty string, so the update changes no row unless some id
            // equals that string, and the method returns false.
            String[] whereArgs = { miembro.optString("id") };

            int rowsAffected = db.update("miembros", values, whereClause, whereArgs);
            return rowsAffected > 0;

        } catch (Exception e) {
            Log.e("updateMiembro", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }


    /**
     * Records a transfer: stores the transfer date and pastor, sets activo to 0, and copies the
     * same date into deleted. The row then drops out of getMiembros, getTotalMiembrosActivos and
     * getMiembroById (which all require deleted IS NULL) and shows in getMiembrosInactivos.
     */
    @JavascriptInterface
    public boolean trasladarMiembro(String json) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            JSONObject miembro = new JSONObject(json);

            ContentValues values = new ContentValues();
            values.put("fecha_traslado", miembro.optString("fecha_traslado", ""));
            values.put("pastor_traslada", miembro.optString("pastor_traslada", ""));
            values.put("activo", 0);
            // If fecha_traslado is absent, deleted becomes "" rather than NULL, which still fails
            // the deleted IS NULL filters, so the row is hidden all the same.
            values.put("deleted", miembro.optString("fecha_traslado", ""));

            String whereClause = "id = ?";
            String[] whereArgs = { miembro.optString("id") };

            int rowsAffected = db.update("miembros", values, whereClause, whereArgs);
            return rowsAffected > 0;

        } catch (Exception e) {
            Log.e("updateMiembro", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Soft-deletes one row, stamping deleted with the current time as Date.toString text, not in
     * the caller-supplied format that eliminarMiembro stores.
     */
    @JavascriptInterface
    public boolean deleteMiembro(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("deleted", new Date().toString());
            values.put("activo", 0);

            int rows = db.update("miembros", values, "id = ?", new String[]{id});
            return rows > 0;
        } catch (Exception e) {
            Log.e("deleteMiembro", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Lists only rows that are both not deleted and active, sorted by nombre. fecha_registro,
     * fecha_traslado and deleted are not copied into the JSON. org.json drops a key whose value is
     * null, so a NULL column leaves that key out of the member's object.
     */
    @JavascriptInterface
    public String getMiembros() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        String sql = "SELECT m.* FROM miembros m " +
                "WHERE m.deleted IS NULL AND m.activo = 1 " +
                "ORDER BY m.nombre";

        try {
            cursor = db.rawQuery(sql, null);
            JSONArray miembrosArray = new JSONArray();

            while (cursor.moveToNext()) {
                JSONObject miembro = new JSONObject();
                miembro.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                miembro.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                miembro.put("genero", cursor.getString(cursor.getColumnIndex("genero")));
                miembro.put("fecha_nacimiento", cursor.getString(cursor.getColumnIndex("fecha_nacimiento")));
                miembro.put("fecha_bautizo", cursor.getString(cursor.getColumnIndex("fecha_bautizo")));
                miembro.put("telefono", cursor.getString(cursor.getColumnIndex("telefono")));
                miembro.put("tipo_ingreso", cursor.getString(cursor.getColumnIndex("tipo_ingreso")));
                miembro.put("pastor_recibe", cursor.getString(cursor.getColumnIndex("pastor_recibe")));
                miembro.put("pastor_traslada", cursor.getString(cursor.getColumnIndex("pastor_traslada")));
                miembro.put("activo", cursor.getInt(cursor.getColumnIndex("activo")));
                miembro.put("imagen", cursor.getString(cursor.getColumnIndex("imagen")));
                miembrosArray.put(miembro);
            }

            Log.d("getMiembros: ", miembrosArray.toString());
            return miembrosArray.toString();
        } catch (Exception e) {
            Log.e("getMiembros", "Error: " + e.getMessage());
            // Any failure, such as a missing column, yields "[]", which the caller can't tell
            // apart from an empty table.
            return "[]";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }


    /**
     * Gathers the names found in either pastor_recibe or pastor_traslada into a sorted list of
     * {"nombre": ...} objects. SQL UNION removes only exact duplicates; the Java loop then trims,
     * drops single digits and removes case-insensitive duplicates, keeping the first spelling in
     * sort order.
     */
    @JavascriptInterface
    public String getPastores() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            // ORDER BY applies to the result of the whole UNION. Under the default binary ordering
            // "Perez" sorts before "perez " because 'P' precedes 'p', so the loop keeps "Perez"
            // and skips the second entry, whose trimmed lowercase key "perez" is already in the
            // set.
            String sql = "SELECT DISTINCT pastor_recibe as nombre FROM miembros " +
                    "WHERE pastor_recibe IS NOT NULL " +
                    "AND pastor_recibe != '' " +
                    "AND LENGTH(TRIM(pastor_recibe)) > 0 " +
                    "UNION " +
                    "SELECT DISTINCT pastor_traslada as nombre FROM miembros " +
                    "WHERE pastor_traslada IS NOT NULL " +
                    "AND pastor_traslada != '' " +
                    "AND LENGTH(TRIM(pastor_traslada)) > 0 " +
                    "ORDER BY nombre";

            cursor = db.rawQuery(sql, null);
            JSONArray pastoresArray = new JSONArray();

            HashSet<String> pastoresUnicos = new HashSet<>();

            while (cursor.moveToNext()) {
                String nombrePastor = cursor.getString(cursor.getColumnIndex("nombre"));

                // Filtrar nulos, vacíos y números de un solo dígito
                if (nombrePastor != null) {
                    nombrePastor = nombrePastor.trim();

                    // Validar que no esté vacío y no sea un número de un solo dígito
                    if (!nombrePastor.isEmpty() &&
                            !(nombrePastor.length() == 1 && Character.isDigit(nombrePastor.charAt(0)))) {

                        // The lowercase form is only the key for duplicate checks; the trimmed
                        // original spelling is what goes into the JSON.
                        String nombreKey = nombrePastor.toLowerCase();

                        if (!pastoresUnicos.contains(nombreKey)) {
                            pastoresUnicos.add(nombreKey);

                            JSONObject pastor = new JSONObject();
                            pastor.put("nombre", nombrePastor);
                            pastoresArray.put(pastor);
                        }
                    }
                }
            }

            Log.d("getPastores", "Pastores encontrados: " + pastoresArray.length() + " items");
            return pastoresArray.toString();
        } catch (Exception e) {
            Log.e("getPastores", "Error: " + e.getMessage());
            return "[]";
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Método para obtener un miembro por ID
    @JavascriptInterface
    public String getMiembroById(String id) {
        // Finds the row by id among rows not marked deleted, whatever activo holds, so transferred
        // or deleted members come back as "{}". Only ten columns are returned, including
        // fecha_traslado but not activo, imagen or fecha_registro.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("miembros", null, "id = ? AND deleted IS NULL",
                    new String[]{id}, null, null, null);

            // moveToFirst is false when no row matches, which falls through to "{}"; only the
            // first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                JSONObject miembro = new JSONObject();
                miembro.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                miembro.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                miembro.put("genero", cursor.getString(cursor.getColumnIndex("genero")));
                miembro.put("fecha_nacimiento", cursor.getString(cursor.getColumnIndex("fecha_nacimiento")));
                miembro.put("fecha_bautizo", cursor.getString(cursor.getColumnIndex("fecha_bautizo")));
                miembro.put("fecha_traslado", cursor.getString(cursor.getColumnIndex("fecha_traslado")));
                miembro.put("telefono", cursor.getString(cursor.getColumnIndex("telefono")));
                miembro.put("tipo_ingreso", cursor.getString(cursor.getColumnIndex("tipo_ingreso")));
                miembro.put("pastor_recibe", cursor.getString(cursor.getColumnIndex("pastor_recibe")));
                miembro.put("pastor_traslada", cursor.getString(cursor.getColumnIndex("pastor_traslada")));

                return miembro.toString();
            }

            return "{}";

        } catch (Exception e) {
            Log.e("getMiembroById", "Error: " + e.getMessage());
            return "{}";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Soft-deletes one row with a deleted value chosen by the caller and stored as given. A null
     * fecha is stored as NULL, which leaves the row with activo 0 but still found by
     * getMiembroById and counted by the deleted IS NULL queries.
     */
    @JavascriptInterface
    public boolean eliminarMiembro(String id, String fecha) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("activo", 0);
            values.put("deleted", fecha);

            int rows = db.update("miembros", values, "id = ?", new String[]{id});
            return rows > 0;
        } catch (Exception e) {
            Log.e("updateMiembro", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Soft-deletes every id in a JSON array in one transaction, all with the same fecha. Ids that
     * match no row are skipped, and the result is true when at least one row changed. For
     * ["3","99"] with no row 99, totalUpdates ends at 1 and the call returns true.
     */
    @JavascriptInterface
    public boolean eliminarMiembrosLista(String idsJson, String fecha) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Begun before the try so that the endTransaction in finally always has a matching begin.
        db.beginTransaction();
        try {
            JSONArray jsonArray = new JSONArray(idsJson);
            int totalUpdates = 0;

            for (int i = 0; i < jsonArray.length(); i++) {
                // getString also accepts numbers, so [3, 8] works the same as ["3", "8"].
                String id = jsonArray.getString(i);

                ContentValues values = new ContentValues();
                values.put("activo", 0);
                values.put("deleted", fecha);

                int rows = db.update("miembros", values, "id = ?", new String[]{id});
                if (rows > 0) {
                    totalUpdates++;
                }
            }

            // If an exception stops the loop first, this line is skipped and endTransaction rolls
            // back every update already made in the batch.
            db.setTransactionSuccessful();
            return totalUpdates > 0;

        } catch (Exception e) {
            Log.e("eliminarMiembrosLista", "Error: " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Bridge methods are called off the UI thread, so the picker is posted to MainActivity's UI
     * thread; this method returns before any image is chosen.
     */
    @JavascriptInterface
    public void selectMiembroImage() {
        ((MainActivity) context).runOnUiThread(() -> ((MainActivity) context).openImagePickerMiembro());
    }

    // Método para obtener el total de miembros
    @JavascriptInterface
    public String getTotalMiembros() {
        // Counts every row in the table, including inactive, transferred and deleted ones, and
        // returns the number as text.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(*) FROM miembros";
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                int total = cursor.getInt(0);
                return String.valueOf(total);
            }
            return "0";
        } catch (Exception e) {
            Log.e("getTotalMiembros", "Error: " + e.getMessage());
            return "0";
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Método para obtener el total de miembros activos
    @JavascriptInterface
    public String getTotalMiembrosActivos() {
        // Uses the same filter as getMiembros, so the count equals the length of that list.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            String sql = "SELECT COUNT(*) FROM miembros WHERE activo = 1 AND deleted IS NULL";
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                int total = cursor.getInt(0);
                return String.valueOf(total);
            }
            return "0";
        } catch (Exception e) {
            Log.e("getTotalMiembrosActivos", "Error: " + e.getMessage());
            return "0";
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Método para obtener distribución por género
    @JavascriptInterface
    public String getDistribucionGenero() {
        // Counts rows not marked deleted, without checking activo, and reports only the exact
        // values "M" and "F"; any other genero value is ignored. Rows M, M, F and "x" give
        // {"M":2,"F":1}, and a missing group stays 0.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            JSONObject jsonObject = new JSONObject();

            String sql = "SELECT genero, COUNT(*) as cantidad FROM miembros " +
                    "WHERE deleted IS NULL " +
                    "GROUP BY genero";

            cursor = db.rawQuery(sql, null);

            int masculinos = 0;
            int femeninos = 0;

            while (cursor.moveToNext()) {
                String genero = cursor.getString(cursor.getColumnIndex("genero"));
                int cantidad = cursor.getInt(cursor.getColumnIndex("cantidad"));

                if ("M".equals(genero)) {
                    masculinos = cantidad;
                } else if ("F".equals(genero)) {
                    femeninos = cantidad;
                }
            }

            jsonObject.put("M", masculinos);
            jsonObject.put("F", femeninos);

            return jsonObject.toString();

        } catch (Exception e) {
            Log.e("getDistribucionGenero", "Error: " + e.getMessage());
            // The fallback keeps the same two keys, so the caller always gets both counts.
            return "{\"M\":0,\"F\":0}";
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    // Método para obtener los últimos 5 miembros registrados
    @JavascriptInterface
    public String getUltimosMiembros() {
        // Returns the five not-deleted rows with the newest created_at, without checking activo.
        // insertMiembro never writes created_at, so the order depends on whatever value the table
        // gives that column.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        try {
            JSONArray jsonArray = new JSONArray();

            String sql = "SELECT nombre, tipo_ingreso, fecha_registro, created_at FROM miembros " +
                    "WHERE deleted IS NULL " +
                    "ORDER BY created_at DESC " +
                    "LIMIT 5";

            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                JSONObject miembro = new JSONObject();
                miembro.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                miembro.put("tipo_ingreso", cursor.getString(cursor.getColumnIndex("tipo_ingreso")));
                miembro.put("fecha_registro", cursor.getString(cursor.getColumnIndex("fecha_registro")));
                miembro.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
                jsonArray.put(miembro);
            }

            Log.d("getUltimosMiembros", "Encontrados: " + jsonArray.length() + " miembros");
            return jsonArray.toString();

        } catch (Exception e) {
            Log.e("getUltimosMiembros", "Error: " + e.getMessage());
            return "[]";
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Returns rows matching any of three marks (activo 0, deleted set, or fecha_traslado set),
     * sorted by nombre. It returns more columns than getMiembros, including deleted,
     * fecha_traslado and created_at, so the caller can tell which mark applies.
     */
    @JavascriptInterface
    public String getMiembrosInactivos() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;

        // Query para obtener miembros inactivos, trasladados o eliminados
        String sql = "SELECT * FROM miembros " +
                "WHERE (activo = 0 OR deleted IS NOT NULL OR fecha_traslado IS NOT NULL) " +
                "ORDER BY nombre";

        try {
            cursor = db.rawQuery(sql, null);
            JSONArray miembrosArray = new JSONArray();

            while (cursor.moveToNext()) {
                JSONObject miembro = new JSONObject();
                miembro.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                miembro.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                miembro.put("genero", cursor.getString(cursor.getColumnIndex("genero")));
                miembro.put("fecha_nacimiento", cursor.getString(cursor.getColumnIndex("fecha_nacimiento")));
                miembro.put("fecha_bautizo", cursor.getString(cursor.getColumnIndex("fecha_bautizo")));
                miembro.put("fecha_registro", cursor.getString(cursor.getColumnIndex("fecha_registro")));
                miembro.put("fecha_traslado", cursor.getString(cursor.getColumnIndex("fecha_traslado")));
                miembro.put("telefono", cursor.getString(cursor.getColumnIndex("telefono")));
                miembro.put("tipo_ingreso", cursor.getString(cursor.getColumnIndex("tipo_ingreso")));
                miembro.put("pastor_recibe", cursor.getString(cursor.getColumnIndex("pastor_recibe")));
                miembro.put("pastor_traslada", cursor.getString(cursor.getColumnIndex("pastor_traslada")));
                miembro.put("activo", cursor.getInt(cursor.getColumnIndex("activo")));
                miembro.put("deleted", cursor.getString(cursor.getColumnIndex("deleted")));
                miembro.put("imagen", cursor.getString(cursor.getColumnIndex("imagen")));
                miembro.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
                miembrosArray.put(miembro);
            }

            Log.d("getMiembrosInactivos", miembrosArray.toString());
            return miembrosArray.toString();
        } catch (Exception e) {
            Log.e("getMiembrosInactivos", "Error: " + e.getMessage());
            return "[]";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
    }

    /**
     * Reverses trasladarMiembro, deleteMiembro and eliminarMiembro by making the row active again
     * and clearing the transfer data, so it reappears in getMiembros. It returns false when no row
     * has that id.
     */
    @JavascriptInterface
    public boolean restaurarMiembro(String id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();

            // Restaurar valores por defecto
            values.put("activo", 1);
            // putNull stores SQL NULL rather than "", which the deleted IS NULL filters need in
            // order to match the row again.
            values.putNull("deleted");
            values.putNull("fecha_traslado");
            values.putNull("pastor_traslada");

            int rowsAffected = db.update("miembros", values, "id = ?", new String[]{id});

            Log.d("restaurarMiembro", "Miembro ID " + id + " restaurado. Filas afectadas: " + rowsAffected);

            return rowsAffected > 0;
        } catch (Exception e) {
            Log.e("restaurarMiembro", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }

}
