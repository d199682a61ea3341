/*
 * Exposes a set of calls to a WebView's JavaScript that read and write the app's SQLite tables
 * through a DBHelper, and returns the results as JSON text. Scripts pass JSON strings or plain
 * values. Each call parses its input, runs raw queries or ContentValues inserts and updates, and
 * builds JSONObject or JSONArray replies, falling back to "[]", "{}" or a default object when it
 * catches an exception. Missions and missionaries are soft-deleted by filling deleted_at, and the
 * listings of active records filter on deleted_at IS NULL, while the restore and permanent-delete
 * calls act on those rows. Dialogs, pickers and WebView work are posted to the main looper because
 * bridge calls arrive off the UI thread, and further calls share reports, drive the print service,
 * vibrate, and measure or clear image files in app storage.
 */
package com.ralvovia.metodista;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {
    /**
     * Lower-case suffixes that deleteImageFiles compares against each file name after lower-casing
     * it, so "FOTO.JPG" matches ".jpg"; isImageFile repeats the same six checks inline.
     */
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    /**
     * Used for dialogs, toasts, system services, file directories and starting activities; the
     * picker calls cast it to MainActivity, so it has to be that activity for them to work.
     */
    Context context;
    /**
     * Helper that hands out the readable and writable SQLiteDatabase used by the queries here, and
     * also offers saveEvent and getEventsByMonth.
     */
    DBHelper db;
    private final WebView web;

    /**
     * Creates one DBHelper per bridge, so all calls on this instance share the same helper.
     */
    public JSBridge(Context context, WebView web) {
        this.context = context;
        this.db = new DBHelper(context);
        this.web = web;
    }

    /**
     * Parses an event with fecha, tipo, total and datos and passes them to DBHelper.saveEvent in
     * the order date, type, data, total. A missing or wrongly typed key throws JSONException
     * before anything is written, and the catch only prints the stack trace, so the page gets
     * neither a dialog nor a return value that tells it the save failed.
     */
    @JavascriptInterface
    public void saveEvent(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            String date = obj.getString("fecha");
            String type = obj.getString("tipo");
            int total = obj.getInt("total");
            String data_json = obj.getString("datos");

            db.saveEvent(date, type, data_json, total);
            // Bridge calls run on a background thread, so the success dialog is posted to the main
            // looper, where an AlertDialog can be built and shown.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                // Lo siguiente se ejecutará en el hilo principal, evitando el error de Looper
                new AlertDialog.Builder(context).setTitle("Éxito").setMessage("Evento guardado correctamente").setPositiveButton("OK", null).show();
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inserts one row into misiones from the JSON sent by the page. Only nombre is read with a
     * throwing getter; every other key falls back to a default, so the page may send a partial
     * object.
     */
    @JavascriptInterface
    public void saveMission(String json) {
        try {
            JSONObject o = new JSONObject(json);
            SQLiteDatabase wdb = this.db.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("nombre", o.getString("nombre"));
            // An absent or null misionero_id is stored as 0. The readers treat that value as "no
            // missionary": getNombreMisionero returns the placeholder for ids of 0 or less, and
            // the LEFT JOINs find no match and show the COALESCE label.
            if (o.has("misionero_id") && !o.isNull("misionero_id")) {
                cv.put("misionero_id", o.getInt("misionero_id"));
            } else {
                cv.put("misionero_id", 0);
            }
            // isNull is true both for a missing key and for JSON null, so lat, lon and imagen
            // become SQL NULL in either case instead of throwing.
            cv.put("lat", o.isNull("lat") ? null : o.getString("lat"));
            cv.put("lon", o.isNull("lon") ? null : o.getString("lon"));
            // distancia_iglesia and the two visitor counts default to 0, while the free-text
            // fields default to Java null, which ContentValues stores as SQL NULL.
            cv.put("distancia_iglesia", o.optDouble("distancia_iglesia", 0));
            cv.put("imagen", o.isNull("imagen") ? null : o.getString("imagen"));

            cv.put("fecha_creada", o.optString("fecha_creada", null));
            cv.put("iglesia_pertenece", o.optString("iglesia_pertenece", null));
            cv.put("distrito", o.optString("distrito", null));
            cv.put("visitantes_fieles", o.optInt("visitantes_fieles", 0));
            cv.put("otros_visitantes", o.optInt("otros_visitantes", 0));
            cv.put("testimonio", o.optString("testimonio", null));
            cv.put("agradecimientos", o.optString("agradecimientos", null));

            // insert reports failure by returning -1 rather than throwing, so the success dialog
            // below is posted whatever row id comes back.
            wdb.insert("misiones", null, cv);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                // Lo siguiente se ejecutará en el hilo principal, evitando el error de Looper
                new AlertDialog.Builder(context).setTitle("Éxito").setMessage("Misión creada correctamente").setPositiveButton("OK", null).show();
            });

        } catch (Exception e) {
            Log.e("JSBridge", "Error guardando misión", e);
        }
    }

    /**
     * Switches to the UI thread with runOnUiThread before asking MainActivity to open its picker;
     * this call returns nothing to the page.
     */
    @JavascriptInterface
    public void selectMissionImage() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePicker();
        });
    }
    /**
     * Same hop to the UI thread, calling MainActivity.openImagePickerMisionCambio.
     */
    @JavascriptInterface
    public void cambiarMissionImage() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePickerMisionCambio();
        });
    }

    /**
     * Same hop to the UI thread, calling MainActivity.openImagePickerMisionero.
     */
    @JavascriptInterface
    public void openImagePickerMisionero() {
        ((MainActivity) context).runOnUiThread(() -> {
            ((MainActivity) context).openImagePickerMisionero();
        });
    }
    /**
     * Clears deleted_at for the given mission, so the IS NULL filters list it again. Returns true
     * whenever no exception occurs, including when no row has that id, because the update count is
     * not read.
     */
    @JavascriptInterface
    public boolean restaurarMision(int misionID) {
        try {
            SQLiteDatabase dbSql = db.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // The cast selects the put(String, String) overload; a bare null literal would be
            // ambiguous between the ContentValues.put overloads.
            cv.put("deleted_at", (String) null);
            dbSql.update("misiones", cv, "id=?", new String[]{String.valueOf(misionID)});
            dbSql.close();

            return true;
        } catch (Exception e) {
            Log.e("UPDATE_MISION", e.getMessage());
            return false;
        }
    }
    /**
     * Lists the events of one year, newest first, as objects with id, tipo, fecha, data_json and
     * total.
     */
    @JavascriptInterface
    public String getAllEvents(int year) {
        try {
            SQLiteDatabase dbSql = db.getReadableDatabase();

            // The pattern is year + "-%", so it matches text dates that begin with the four-digit
            // year and a dash; ORDER BY on text puts later dates first only when all dates use the
            // same zero-padded format.
            Cursor c = dbSql.rawQuery("SELECT * FROM events WHERE date LIKE ? ORDER BY date DESC", new String[]{year + "-%"});

            JSONArray arr = new JSONArray();

            while (c.moveToNext()) {
                try {
                    // Columns are read by position from SELECT *, so this relies on the table
                    // order id, date, event type, data JSON, total; reordering the table's columns
                    // would change which value lands in each key.
                    int id = c.getInt(0);
                    String eventType = c.getString(2);
                    String date = c.getString(1);
                    String jsonString = c.getString(3);
                    int total = c.getInt(4);

                    JSONObject datosAsistencia = new JSONObject();
                    // A row whose data_json is not valid JSON still appears, with an empty object
                    // as its data, instead of being dropped.
                    try {
                        datosAsistencia = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        datosAsistencia = new JSONObject();
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("id", id);
                    obj.put("tipo", eventType);
                    obj.put("fecha", date);
                    obj.put("data_json", datosAsistencia);
                    obj.put("total", total);

                    arr.put(obj);
                } catch (Exception e) {
                    // Any other failure while building a row drops only that row, and the loop
                    // goes on with the next one.
                    Log.e("GET_EVENTS", "Error procesando evento: " + e.getMessage());
                }
            }

            c.close();
            dbSql.close();

            return arr.toString();

        } catch (Exception e) {
            // When the query itself fails, the page gets an empty array, the same reply as for a
            // year with no events.
            Log.e("GET_EVENTS", "Error: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Lists active missions whose own name or assigned missionary's name contains the search text,
     * each with the number of its mission events in the current month.
     */
    @JavascriptInterface
    public String getAllMisiones(String search) {
        try {

            SQLiteDatabase dbSql = db.getReadableDatabase();
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, hence the +1, and zero-padding keeps the text
            // comparable with stored dates; in March the pattern is year + "-03%".
            String month = String.format("%02d", cal.get(Calendar.MONTH) + 1); // 0-based
            String dateLike = year + "-" + month + "%";
            // The search text is wrapped in % on both sides, so an empty search gives "%%" and
            // keeps every mission with a non-null name; a null search becomes the literal text
            // "%null%" through string concatenation.
            String filtro = "%" + search + "%";
            // The month test sits inside the LEFT JOIN's ON clause, so missions with no events
            // that month still appear, and COUNT(em.id) counts only matched rows, giving them 0.
            // GROUP BY m.id folds the joined rows back to one row per mission. Parameters bind in
            // order: month pattern first, then the filter twice.
            Cursor c = dbSql.rawQuery("SELECT " + "m.id, " + "m.nombre, " + "COALESCE(mi.nombre, 'Sin misionero asignado') as misionero_nombre, "  // Nombre del misionero asignado
                    + "m.misionero_id, " + "m.lat, " + "m.lon, " + "m.imagen, " + "m.distancia_iglesia, " + "m.iglesia_pertenece, " + "m.distrito, " + "m.visitantes_fieles, " + "m.otros_visitantes, " + "m.testimonio, " + "m.agradecimientos," + "m.deleted_at, " + "m.fecha_creada, " + "COUNT(em.id) AS eventos_mes " + "FROM misiones m " + "LEFT JOIN misioneros mi ON m.misionero_id = mi.id "  // LEFT JOIN para que aparezcan misiones sin misionero
                    + "LEFT JOIN eventos_misiones em ON em.mision_id = m.id AND em.date LIKE ? " + "WHERE (m.nombre LIKE ? OR mi.nombre LIKE ?) " + "AND m.deleted_at IS NULL " + "GROUP BY m.id " + "ORDER BY m.nombre COLLATE NOCASE ASC", new String[]{dateLike, filtro, filtro});

            JSONArray arr = new JSONArray();
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();

                obj.put("id", c.getInt(0));
                obj.put("nombre", c.getString(1));
                obj.put("misionero_nombre", c.getString(2));  // Nombre del misionero (o "Sin misionero")
                obj.put("misionero_id", c.getInt(3));         // ID del misionero (puede ser 0)
                // lat and lon are read with getFloat, so the JSON holds numbers, while the counts
                // and distance from columns 7 to 11 are sent as strings from getString.
                obj.put("lat", c.getFloat(4));
                obj.put("lon", c.getFloat(5));
                obj.put("imagen", c.getString(6));
                obj.put("distancia_iglesia", c.getString(7));
                obj.put("iglesia_pertenece", c.getString(8));
                obj.put("distrito", c.getString(9));
                obj.put("visitantes_fieles", c.getString(10));
                obj.put("otros_visitantes", c.getString(11));
                obj.put("testimonio", c.getString(12));
                obj.put("agradecimientos", c.getString(13));
                obj.put("deleted_at", c.getString(14));
                obj.put("fecha_creada", c.getString(15));
                obj.put("eventos_mes", c.getInt(16));

                arr.put(obj);
            }

            c.close();
            dbSql.close();

            Log.d("misiones", arr.toString());
            return arr.toString();

        } catch (Exception e) {
            Log.e("GET_MISIONES", "Error: " + e.getMessage());
            return "[]";
        }
    }
    /**
     * Same row shape as getAllMisiones, but only for soft-deleted missions and with no search
     * filter; the month pattern is the only bound parameter.
     */
    @JavascriptInterface
    public String getAllMisionesDeleted() {
        try {

            SQLiteDatabase dbSql = db.getReadableDatabase();
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            String month = String.format("%02d", cal.get(Calendar.MONTH) + 1); // 0-based
            String dateLike = year + "-" + month + "%";
            // "NOT NULL" after a column is SQLite's postfix form of IS NOT NULL, so any filled
            // deleted_at counts as deleted, whether it holds milliseconds or text.
            Cursor c = dbSql.rawQuery("SELECT " + "m.id, " + "m.nombre, " + "COALESCE(mi.nombre, 'Sin misionero asignado') as misionero_nombre, "  // Nombre del misionero asignado
                    + "m.misionero_id, " + "m.lat, " + "m.lon, " + "m.imagen, " + "m.distancia_iglesia, " + "m.iglesia_pertenece, " + "m.distrito, " + "m.visitantes_fieles, " + "m.otros_visitantes, " + "m.testimonio, " + "m.agradecimientos,"+ "m.deleted_at, " + "m.fecha_creada, " + "COUNT(em.id) AS eventos_mes " + "FROM misiones m " + "LEFT JOIN misioneros mi ON m.misionero_id = mi.id "  // LEFT JOIN para que aparezcan misiones sin misionero
                    + "LEFT JOIN eventos_misiones em ON em.mision_id = m.id AND em.date LIKE ? " + "WHERE m.deleted_at NOT NULL " + "GROUP BY m.id " + "ORDER BY m.nombre COLLATE NOCASE ASC", new String[]{dateLike});

            JSONArray arr = new JSONArray();
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();

                obj.put("id", c.getInt(0));
                obj.put("nombre", c.getString(1));
                obj.put("misionero_nombre", c.getString(2));  // Nombre del misionero (o "Sin misionero")
                obj.put("misionero_id", c.getInt(3));         // ID del misionero (puede ser 0)
                obj.put("lat", c.getFloat(4));
                obj.put("lon", c.getFloat(5));
                obj.put("imagen", c.getString(6));
                obj.put("distancia_iglesia", c.getString(7));
                obj.put("iglesia_pertenece", c.getString(8));
                obj.put("distrito", c.getString(9));
                obj.put("visitantes_fieles", c.getString(10));
                obj.put("otros_visitantes", c.getString(11));
                obj.put("testimonio", c.getString(12));
                obj.put("agradecimientos", c.getString(13));
                obj.put("deleted_at", c.getString(14));
                obj.put("fecha_creada", c.getString(15));
                obj.put("eventos_mes", c.getInt(16));

                arr.put(obj);
            }

            c.close();
            dbSql.close();

            Log.d("misiones", arr.toString());
            return arr.toString();

        } catch (Exception e) {
            Log.e("GET_MISIONES", "Error: " + e.getMessage());
            return "[]";
        }
    }





    /**
     * Overwrites a mission row matched by the id in the JSON. nombre is required and misionero_id
     * falls back to 0 as in saveMission; lat, lon, imagen and distancia_iglesia are always
     * written, while the remaining columns change only when their key is present.
     */
    @JavascriptInterface
    public void updateMission(String json) {
        try {
            JSONObject o = new JSONObject(json);
            SQLiteDatabase dbSql = db.getWritableDatabase();

            ContentValues cv = new ContentValues();

            // A missing nombre or id throws JSONException; the catch only logs it, so the page is
            // not told the update failed.
            cv.put("nombre", o.getString("nombre"));

            // Manejar misionero_id - puede ser null
            if (o.has("misionero_id") && !o.isNull("misionero_id")) {
                cv.put("misionero_id", o.getInt("misionero_id"));
            } else {
                cv.put("misionero_id", 0);
            }

            // El ID no va en los valores a actualizar

            cv.put("lat", o.optString("lat", null));
            cv.put("lon", o.optString("lon", null));
            cv.put("distancia_iglesia", o.optDouble("distancia_iglesia", 0));
            cv.put("imagen", o.optString("imagen", null));

            // The has() guards keep absent keys out of ContentValues, so those columns keep their
            // stored values; a key that is present replaces the stored value.
            if (o.has("fecha_creada")) cv.put("fecha_creada", o.optString("fecha_creada", null));
            if (o.has("iglesia_pertenece")) cv.put("iglesia_pertenece", o.optString("iglesia_pertenece", null));
            if (o.has("distrito")) cv.put("distrito", o.optString("distrito", null));
            if (o.has("visitantes_fieles")) cv.put("visitantes_fieles", o.optInt("visitantes_fieles", 0));
            if (o.has("otros_visitantes")) cv.put("otros_visitantes", o.optInt("otros_visitantes", 0));
            if (o.has("testimonio")) cv.put("testimonio", o.optString("testimonio", null));
            if (o.has("agradecimientos")) cv.put("agradecimientos", o.optString("agradecimientos", null));

            // ACTUALIZAR - el ID va solo en la cláusula WHERE
            dbSql.update("misiones", cv, "id=?", new String[]{o.getString("id")});

            dbSql.close();

        } catch (Exception e) {
            Log.e("UPDATE_MISION", e.getMessage());
        }
    }


    /**
     * Soft-deletes a mission by storing the current epoch milliseconds in deleted_at;
     * restaurarMision clears that value again and eliminarMisionDefinitiva removes the row.
     * Nothing here is wrapped in a try, so a database error is not caught by this method.
     */
    @JavascriptInterface
    public void deleteMission(int id) {
        SQLiteDatabase dbSql = db.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("deleted_at", System.currentTimeMillis());

        dbSql.update("misiones", cv, "id=?", new String[]{String.valueOf(id)});
        dbSql.close();
    }
    /**
     * Records attendance for a mission on the given date in eventos_misiones, then shows a dialog
     * naming the mission id. The date text is stored as given, and the month queries match it by
     * prefix, so it needs to start with YYYY-MM to be counted there.
     */
    @JavascriptInterface
    public void addEventoMision(int misionId, int asistencia, String fecha) {
        SQLiteDatabase dbSql = db.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("mision_id", misionId);
        cv.put("date", fecha);
        cv.put("asistencia", asistencia);

        dbSql.insert("eventos_misiones", null, cv);
        dbSql.close();

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() -> {
                    // Lo siguiente se ejecutará en el hilo principal, evitando el error de Looper
                    new AlertDialog.Builder(context).setTitle("Información")
                            .setMessage("Se ha guardado el evento para la mision: "+misionId).setPositiveButton("OK", null).show();
                });
    }
    /**
     * Hard-deletes one row from events by id; a failure is only logged.
     */
    @JavascriptInterface
    public void deleteEvent(int id) {

        try {
            SQLiteDatabase dbSql = db.getWritableDatabase();

        dbSql.delete("events",
                "id = ?",
                new String[]{String.valueOf(id)});

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
        });

    } catch (Exception e) {
        Log.e("DELETE_EVENT", "Error eliminando evento: " + e.getMessage());
    }
    }
    /**
     * Rewrites the date, type, total and data of an event. Unlike saveEvent, datos must be a JSON
     * object here, because getJSONObject throws on any other value.
     */
    @JavascriptInterface
    public void updateEvent(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            int id = obj.getInt("id");
            String date = obj.getString("fecha");
            String type = obj.getString("tipo");
            int total = obj.getInt("total");
            JSONObject datos = obj.getJSONObject("datos");

            SQLiteDatabase dbSql = db.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("date", date);
            cv.put("event_type", type);
            cv.put("total", total);
            cv.put("data_json", datos.toString());
            // synced goes back to 0 on every edit, the same value insertarDatosEjemplo writes for
            // new rows.
            cv.put("synced", 0);

            int rowsAffected = dbSql.update(
                    "events",
                    cv,
                    "id=?",
                    new String[]{String.valueOf(id)}
            );

            // rowsAffected is 0 when no event has that id, which leads to the error dialog instead
            // of the success one.
            if (rowsAffected > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    new AlertDialog.Builder(context)
                            .setTitle("Éxito")
                            .setMessage("Evento actualizado correctamente")
                            .setPositiveButton("OK", null)
                            .show();
                });
            } else {
                Log.e("UPDATE_EVENT", "No se pudo actualizar el evento ID=" + id);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage("No se pudo actualizar el evento")
                            .setPositiveButton("OK", null)
                            .show();
                });
            }

        } catch (Exception e) {
            Log.e("UPDATE_EVENT", "Error actualizando evento: " + e.getMessage());
            e.printStackTrace();

            // The caught exception is effectively final, so the lambda can capture it and show its
            // message on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setMessage("Error al actualizar: " + e.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            });
        }
    }

    //STATS
    @JavascriptInterface
    public String getCurrentMonthStats() {
        // Delegates to getMonthlyStats with the current year and month, adding one because
        // Calendar.MONTH counts from zero.
        try {
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            int currentMonth = cal.get(Calendar.MONTH) + 1;

            return getMonthlyStats(currentYear, currentMonth);
        } catch (Exception e) {
            Log.e("STATS", "Error obteniendo estadísticas del mes actual: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Builds a month summary from the cursor of DBHelper.getEventsByMonth: every event with its
     * parsed data, overall totals and average, and per-type totals and averages. Attendance here
     * comes from the total column, whereas getYearlyStats and getQuickStats add up the numbers
     * inside the stored data.
     */
    @JavascriptInterface
    public String getMonthlyStats(int year, int month) {
        try {
            JSONObject stats = new JSONObject();
            JSONArray eventsArray = new JSONArray();
            Cursor c = db.getEventsByMonth(year, month);

            int totalAttendance = 0;
            int eventCount = 0;
            Map<String, JSONObject> typeStatsMap = new HashMap<>();

            // Columns are read by position 0 to 4 as id, date, type, data JSON and total, so
            // getEventsByMonth has to return them in that order.
            while (c.moveToNext()) {
                eventCount++;

                int id = c.getInt(0);
                String eventType = c.getString(2);
                String date = c.getString(1);
                String jsonString = c.getString(3);
                int total = c.getInt(4);

                // Unlike getAllEvents, an unparsable data_json is not caught per row: it throws to
                // the outer catch, and the whole call returns "{}".
                JSONObject eventData = new JSONObject(jsonString);

                int eventAttendance = total;

                totalAttendance += eventAttendance;

                // Crear objeto para el evento
                JSONObject eventObj = new JSONObject();
                eventObj.put("id", id);
                eventObj.put("tipo", eventType);
                eventObj.put("fecha", date);
                eventObj.put("asistencia", total);
                eventObj.put("datos", eventData);
                eventsArray.put(eventObj);

                // Acumular estadísticas por tipo de evento
                if (!typeStatsMap.containsKey(eventType)) {
                    JSONObject typeStat = new JSONObject();
                    typeStat.put("tipo", eventType);
                    typeStat.put("totalEventos", 1);
                    typeStat.put("totalAsistencia", eventAttendance);
                    typeStatsMap.put(eventType, typeStat);
                } else {
                    JSONObject typeStat = typeStatsMap.get(eventType);
                    int currentEvents = typeStat.getInt("totalEventos");
                    int currentAttendance = typeStat.getInt("totalAsistencia");
                    typeStat.put("totalEventos", currentEvents + 1);
                    typeStat.put("totalAsistencia", currentAttendance + eventAttendance);
                }
            }
            c.close();

            // Convertir mapa de estadísticas por tipo a JSONArray
            JSONArray typeStatsArray = new JSONArray();
            // HashMap values come back in no fixed order, so estadisticasPorTipo is not sorted by
            // type.
            for (JSONObject typeStat : typeStatsMap.values()) {
                int totalEvents = typeStat.getInt("totalEventos");
                int typeAttendance = typeStat.getInt("totalAsistencia");
                double promedio = totalEvents > 0 ? (double) typeAttendance / totalEvents : 0.0;
                // Multiplying by 100, rounding and dividing by 100.0 keeps two decimals: 245
                // people over 3 events is 81.666…, which becomes 8166.67, rounds to 8167 and ends
                // as 81.67.
                typeStat.put("promedio", Math.round(promedio * 100.0) / 100.0);
                typeStatsArray.put(typeStat);
            }

            // Calcular estadísticas generales
            double promedioGeneral = eventCount > 0 ? (double) totalAttendance / eventCount : 0.0;

            // Construir objeto final
            stats.put("year", year);
            stats.put("month", month);
            stats.put("totalEventos", eventCount);
            stats.put("totalAsistencia", totalAttendance);
            // The overall average is rounded the same way; with no events it is 0.0 from the guard
            // above, so no division by zero takes place.
            stats.put("promedioGeneral", Math.round(promedioGeneral * 100.0) / 100.0);
            stats.put("eventos", eventsArray);
            stats.put("estadisticasPorTipo", typeStatsArray);

            return stats.toString();

        } catch (Exception e) {
            Log.e("STATS", "Error calculando estadísticas: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Walks the twelve months of a year with one getEventsByMonth cursor each, and reports
     * per-month and yearly counts and averages plus per-type figures from
     * calculateTypeStatsForYear, which reads the same twelve months a second time.
     */
    @JavascriptInterface
    public String getYearlyStats(int year) {
        try {
            JSONObject yearlyStats = new JSONObject();
            JSONArray monthlyStatsArray = new JSONArray();
            int totalYearEvents = 0;
            int totalYearAttendance = 0;

            for (int month = 1; month <= 12; month++) {
                Cursor c = db.getEventsByMonth(year, month);
                int monthEvents = 0;
                int monthAttendance = 0;

                while (c.moveToNext()) {
                    monthEvents++;
                    String jsonString = c.getString(3);
                    JSONObject eventData = new JSONObject(jsonString);

                    // Obtener datos completos del evento
                    JSONObject datosEvento = eventData.optJSONObject("datos");
                    // Attendance is the sum of the numeric fields of the "datos" object inside the
                    // stored JSON; an event whose data lacks that object still counts as an event
                    // but adds 0 people.
                    if (datosEvento != null) {
                        monthAttendance += sumAttendance(datosEvento);
                    }
                }
                c.close();

                JSONObject monthStat = new JSONObject();
                monthStat.put("mes", month);
                monthStat.put("nombreMes", getMonthName(month));
                monthStat.put("totalEventos", monthEvents);
                monthStat.put("totalAsistencia", monthAttendance);
                // A month with no events gets 0.0; otherwise the average keeps two decimals, so
                // 450 people over 4 events gives 112.5.
                monthStat.put("promedioMensual", monthEvents > 0 ?
                        Math.round((double) monthAttendance / monthEvents * 100.0) / 100.0 : 0.0);

                monthlyStatsArray.put(monthStat);
                totalYearEvents += monthEvents;
                totalYearAttendance += monthAttendance;
            }

            // The yearly average divides yearly attendance by yearly events, so months weigh by
            // their number of events: one month with 2 events and 200 people and another with 1
            // event and 400 give 600 / 3 = 200.0, not the 250.0 that averaging the two monthly
            // averages would give.
            double promedioAnual = totalYearEvents > 0 ?
                    (double) totalYearAttendance / totalYearEvents : 0.0;

            JSONObject typeStats = calculateTypeStatsForYear(year);

            yearlyStats.put("year", year);
            yearlyStats.put("totalEventosAnual", totalYearEvents);
            yearlyStats.put("totalAsistenciaAnual", totalYearAttendance);
            yearlyStats.put("promedioAnual", Math.round(promedioAnual * 100.0) / 100.0);
            yearlyStats.put("estadisticasMensuales", monthlyStatsArray);
            yearlyStats.put("estadisticasPorTipo", typeStats);

            return yearlyStats.toString();

        } catch (Exception e) {
            Log.e("STATS", "Error calculando estadísticas anuales: " + e.getMessage());
            return "{}";
        }
    }

    // Método auxiliar para sumar asistencia
    private int sumAttendance(JSONObject datos) {
        // Adds the values under every key of datos except id, fecha and tipo: Integer values as
        // they are, Double values truncated, and strings only when Integer.parseInt accepts them;
        // other values and unparsable strings add nothing. For {"Niños": 12, "Adultos": "30",
        // "nota": "x"} the result is 42.
        int total = 0;
        try {
            Iterator<String> keys = datos.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("id") && !key.equals("fecha") && !key.equals("tipo")) {
                    try {
                        Object value = datos.get(key);
                        if (value instanceof Integer) {
                            total += (Integer) value;
                        } else if (value instanceof Double) {
                            // intValue drops the fraction, so 12.9 adds 12.
                            total += ((Double) value).intValue();
                        } else if (value instanceof String) {
                            try {
                                total += Integer.parseInt((String) value);
                            } catch (NumberFormatException e) {
                                // Ignorar valores no numéricos
                            }
                        }
                    } catch (JSONException e) {
                        // Ignorar campos no numéricos
                    }
                }
            }
        } catch (Exception e) {
            Log.e("STATS", "Error sumando asistencia: " + e.getMessage());
        }
        return total;
    }

    /**
     * Maps 1 to 12 onto Spanish month names through a zero-based array; any other number gives an
     * empty string instead of an index error.
     */
    private String getMonthName(int month) {
        String[] monthNames = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
        if (month >= 1 && month <= 12) {
            return monthNames[month - 1];
        }
        return "";
    }

    /**
     * Groups a year's events by type in a JSONObject keyed by the type name, each entry holding
     * eventos, asistencia and a two-decimal promedio. Attendance comes from sumAttendance on the
     * "datos" object, as in getYearlyStats, and a JSONException from a bad row is thrown to the
     * caller, which then returns "{}".
     */
    private JSONObject calculateTypeStatsForYear(int year) throws JSONException {
        // Acumula estadísticas por tipo
        JSONObject typeStats = new JSONObject();

        for (int month = 1; month <= 12; month++) {
            Cursor c = db.getEventsByMonth(year, month);

            while (c.moveToNext()) {
                String eventType = c.getString(2);
                String jsonString = c.getString(3);
                JSONObject eventData = new JSONObject(jsonString);

                // Obtener datos completos del evento
                JSONObject datosEvento = eventData.optJSONObject("datos");
                int eventAttendance = (datosEvento != null) ? sumAttendance(datosEvento) : 0;

                // Acumular estadísticas por tipo de evento
                if (!typeStats.has(eventType)) {
                    JSONObject typeInfo = new JSONObject();
                    typeInfo.put("eventos", 1);
                    typeInfo.put("asistencia", eventAttendance);
                    typeStats.put(eventType, typeInfo);
                } else {
                    JSONObject typeInfo = typeStats.getJSONObject(eventType);
                    int currentEvents = typeInfo.getInt("eventos");
                    int currentAttendance = typeInfo.getInt("asistencia");
                    typeInfo.put("eventos", currentEvents + 1);
                    typeInfo.put("asistencia", currentAttendance + eventAttendance);
                }
            }
            c.close();
        }

        // Calcular promedios por tipo
        Iterator<String> types = typeStats.keys();
        // The averages are added after all twelve months are read, because only then are the
        // totals final; a type seen twice with 100 and 150 people gets promedio 125.0.
        while (types.hasNext()) {
            String type = types.next();
            JSONObject typeInfo = typeStats.getJSONObject(type);
            int eventos = typeInfo.getInt("eventos");
            int asistencia = typeInfo.getInt("asistencia");
            double promedio = eventos > 0 ? (double) asistencia / eventos : 0.0;
            typeInfo.put("promedio", Math.round(promedio * 100.0) / 100.0);
        }

        return typeStats;
    }

    /**
     * Returns the distinct years found in eventos_misiones dates as {"years": [...]}, newest
     * first, with the current year put at the front when other years exist but it is not among
     * them.
     */
    @JavascriptInterface
    public String getAvailableYearsMisiones() {
        try {
            SQLiteDatabase dbSql = db.getReadableDatabase();

            // substr(date, 1, 4) takes the first four characters, so dates have to start with the
            // year; a value that Integer.parseInt rejects aborts the call, and the error reply
            // holds an empty list.
            Cursor c = dbSql.rawQuery(
                    "SELECT DISTINCT substr(date, 1, 4) as year FROM eventos_misiones ORDER BY year DESC",
                    null
            );

            JSONArray yearsArray = new JSONArray();
            while (c.moveToNext()) {
                String year = c.getString(0);
                yearsArray.put(Integer.parseInt(year));
            }

            c.close();

            JSONObject result = new JSONObject();
            result.put("years", yearsArray);

            // Verificar si hay al menos el año actual
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            boolean hasCurrentYear = false;

            for (int i = 0; i < yearsArray.length(); i++) {
                if (yearsArray.getInt(i) == currentYear) {
                    hasCurrentYear = true;
                    break;
                }
            }

            // The current year is added only when the list is non-empty and lacks it: with rows
            // from just the two previous years, the reply lists the current year, then those two
            // newest first. An empty table still yields an empty list.
            if (!hasCurrentYear && yearsArray.length() > 0) {
                // Si no hay datos del año actual pero sí de otros años, agregar el año actual
                JSONArray allYears = new JSONArray();
                allYears.put(currentYear);

                // Agregar los años existentes
                for (int i = 0; i < yearsArray.length(); i++) {
                    allYears.put(yearsArray.getInt(i));
                }

                result.put("years", allYears);
            }

            return result.toString();

        } catch (Exception e) {
            Log.e("STATS", "Error obteniendo años disponibles: " + e.getMessage());
            return "{\"years\":[]}";
        }
    }

    /**
     * Same logic as getAvailableYearsMisiones, reading the years from the events table instead.
     */
    @JavascriptInterface
    public String getAvailableYears() {
        try {
            SQLiteDatabase dbSql = db.getReadableDatabase();

            Cursor c = dbSql.rawQuery(
                    "SELECT DISTINCT substr(date, 1, 4) as year FROM events ORDER BY year DESC",
                    null
            );

            JSONArray yearsArray = new JSONArray();
            while (c.moveToNext()) {
                String year = c.getString(0);
                yearsArray.put(Integer.parseInt(year));
            }

            c.close();

            JSONObject result = new JSONObject();
            result.put("years", yearsArray);

            // Verificar si hay al menos el año actual
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            boolean hasCurrentYear = false;

            for (int i = 0; i < yearsArray.length(); i++) {
                if (yearsArray.getInt(i) == currentYear) {
                    hasCurrentYear = true;
                    break;
                }
            }

            if (!hasCurrentYear && yearsArray.length() > 0) {
                // Si no hay datos del año actual pero sí de otros años, agregar el año actual
                JSONArray allYears = new JSONArray();
                allYears.put(currentYear);

                // Agregar los años existentes
                for (int i = 0; i < yearsArray.length(); i++) {
                    allYears.put(yearsArray.getInt(i));
                }

                result.put("years", allYears);
            }

            return result.toString();

        } catch (Exception e) {
            Log.e("STATS", "Error obteniendo años disponibles: " + e.getMessage());
            return "{\"years\":[]}";
        }
    }

    /**
     * Summarises the current month like getMonthlyStats, but each event's attendance is summed
     * from the numeric fields of its stored "datos" object rather than taken from the total
     * column, and the events themselves are not listed.
     */
    @JavascriptInterface
    public String getQuickStats() {
        try {
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            int currentMonth = cal.get(Calendar.MONTH) + 1;

            Cursor c = db.getEventsByMonth(currentYear, currentMonth);

            // Acumuladores para el mes actual
            int eventosMes = 0;
            int asistenciaMes = 0;
            HashMap<String, Integer> tiposConteo = new HashMap<>();

            // Acumuladores por tipo de evento
            HashMap<String, Integer> tiposAsistencia =new HashMap<>();


            // Procesar eventos del mes actual
            while (c.moveToNext()) {
                eventosMes++;

                String eventType = c.getString(2);
                String jsonString = c.getString(3);

                JSONObject eventData = new JSONObject(jsonString);

                // Obtener datos completos del evento
                JSONObject datosEvento = eventData.optJSONObject("datos");
                int eventAttendance = 0;

                if (datosEvento != null) {
                    eventAttendance = sumAttendance(datosEvento);
                }

                asistenciaMes += eventAttendance;

                // Acumular por tipo
                tiposConteo.put(eventType, tiposConteo.getOrDefault(eventType, 0) + 1);
                // Both maps are keyed by type, and getOrDefault starts a new type at 0, so the
                // first event of a type gives a count of 1 and its own attendance.
                tiposAsistencia.put(eventType, tiposAsistencia.getOrDefault(eventType, 0) + eventAttendance);
            }
            c.close();


            // Calcular promedios por tipo
            JSONArray promediosPorTipo = new JSONArray();
            // Every key of tiposConteo is also in tiposAsistencia because the loop updates both
            // together, so the unboxing get below finds a value.
            for (String tipo : tiposConteo.keySet()) {
                int count = tiposConteo.get(tipo);
                int asistencia = tiposAsistencia.get(tipo);
                double promedio = count > 0 ? (double) asistencia / count : 0.0;

                JSONObject tipoStat = new JSONObject();
                tipoStat.put("tipo", tipo);
                tipoStat.put("totalEventos", count);
                tipoStat.put("totalAsistencia", asistencia);
                tipoStat.put("promedio", Math.round(promedio * 100.0) / 100.0);
               promediosPorTipo.put(tipoStat);
            }
            // Calcular promedios generales
            double promedioGeneral = eventosMes > 0 ?
                    (double) asistenciaMes / eventosMes : 0.0;

            // Construir respuesta
            JSONObject quickStats = new JSONObject();
            quickStats.put("year", currentYear);
            quickStats.put("month", currentMonth);
            quickStats.put("totalEventos", eventosMes);
            quickStats.put("totalAsistencia", asistenciaMes);


            quickStats.put("promedioGeneral", Math.round(promedioGeneral * 100.0) / 100.0);
            quickStats.put("estadisticasPorTipo", promediosPorTipo);


            return quickStats.toString();

        } catch (Exception e) {
            Log.e("QUICK_STATS", "Error obteniendo estadísticas rápidas: " + e.getMessage());
            return "{}";
        }
    }
    /**
     * Builds a query on events from optional filters in the JSON: year, month, event type, a date
     * range, and an attendance range applied in Java to the total column. Filter values are bound
     * as parameters, and "WHERE 1=1" lets each filter be appended as " AND ..." without tracking
     * whether it is the first.
     */
    @JavascriptInterface
    public String getFilteredEvents(String filtrosJSON) {
        try {
            JSONObject filtros = new JSONObject(filtrosJSON);

            // year and month default to 0, which turns their filters off; maxAttendance defaults
            // to Integer.MAX_VALUE, so no total is excluded from above.
            int year = filtros.optInt("year", 0);
            int month = filtros.optInt("month", 0);
            String eventType = filtros.optString("eventType", null);
            int minAttendance = filtros.optInt("minAttendance", 0);
            int maxAttendance = filtros.optInt("maxAttendance", Integer.MAX_VALUE);
            String fechaDesde = filtros.optString("fechaDesde", null);
            String fechaHasta = filtros.optString("fechaHasta", null);

            SQLiteDatabase dbSql = db.getReadableDatabase();

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT id, event_type, date, data_json, total FROM events WHERE 1=1");

            List<String> params = new ArrayList<>();

            // Filtro por año (en el campo date)
            if (year > 0) {
                // The substr positions assume dates like YYYY-MM-DD: characters 1 to 4 hold the
                // year and characters 6 and 7 the month.
                queryBuilder.append(" AND substr(date, 1, 4) = ?"); // Extrae el año de 'date'
                params.add(String.valueOf(year));
            }

            // Filtro por mes (en el campo date)
            if (month > 0 && month <= 12) {
                queryBuilder.append(" AND substr(date, 6, 2) = ?"); // Extrae el mes de 'date'
                // Zero-padding makes month 3 compare as "03", matching the stored text.
                String monthStr = String.format("%02d", month); // "01", "02", etc.
                params.add(monthStr);
            }

            // Filtro por tipo de evento
            if (eventType != null && !eventType.isEmpty() && !eventType.equals("null")) {
                // Besides null and empty, the literal text "null" is skipped, because optString
                // turns a JSON null into that string.
                queryBuilder.append(" AND event_type = ?");
                params.add(eventType);
            }

            // Filtro por fecha desde
            if (fechaDesde != null && !fechaDesde.isEmpty() && !fechaDesde.equals("null")) {
                // These are text comparisons, so the bounds and the stored dates must share the
                // same zero-padded format for the range to be right.
                queryBuilder.append(" AND date >= ?");
                params.add(fechaDesde);
            }

            // Filtro por fecha hasta
            if (fechaHasta != null && !fechaHasta.isEmpty() && !fechaHasta.equals("null")) {
                queryBuilder.append(" AND date <= ?");
                params.add(fechaHasta);
            }

            queryBuilder.append(" ORDER BY date DESC");

            Cursor c = dbSql.rawQuery(queryBuilder.toString(), params.toArray(new String[0]));

            JSONArray arr = new JSONArray();

            while (c.moveToNext()) {
                try {
                    int id = c.getInt(0);
                    String eventTypeDB = c.getString(1);
                    String date = c.getString(2);
                    String jsonString = c.getString(3);
                    // The data JSON is parsed before the attendance test, so a row with invalid
                    // data is dropped by the per-row catch even when its total is in range.
                    int total = c.getInt(4);

                    // Obtener datos completos del evento
                    JSONObject datosEvento = new JSONObject(jsonString);

                    // Filtrar por asistencia si es necesario
                    if (total >= minAttendance && total <= maxAttendance) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", id);
                        obj.put("tipo", eventTypeDB);
                        obj.put("fecha", date);
                        obj.put("data_json", datosEvento);
                        obj.put("total", total);
                        arr.put(obj);
                    }
                } catch (Exception e) {
                    Log.e("FILTER", "Error procesando evento: " + e.getMessage());
                }
            }

            c.close();
            dbSql.close();

            return arr.toString();

        } catch (Exception e) {
            Log.e("FILTER", "Error en getFilteredEvents: " + e.getMessage());
            return "[]";
        }
    }

    // Método auxiliar
    private String formatDateForSQL(String date) {
        // Parses and re-formats with the same yyyy-MM-dd pattern, so a parsable date comes back in
        // that form; any text the parser rejects is returned unchanged.
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
            return outputFormat.format(inputFormat.parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Applies the same filters as getFilteredEvents except year and month, and puts the parsed
     * data under "datos" instead of "data_json".
     */
    @JavascriptInterface
    public String getAnalisisData(String filtrosJSON) {
        try {
            JSONObject filtros = new JSONObject(filtrosJSON);

            String eventType = filtros.optString("eventType", null);
            String fechaDesde = filtros.optString("fechaDesde", null);
            String fechaHasta = filtros.optString("fechaHasta", null);
            int minAttendance = filtros.optInt("minAttendance", 0);
            int maxAttendance = filtros.optInt("maxAttendance", Integer.MAX_VALUE);

            SQLiteDatabase dbSql = db.getReadableDatabase();

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT id, event_type, date, data_json, total FROM events WHERE 1=1");

            List<String> params = new ArrayList<>();

            if (eventType != null && !eventType.isEmpty() && !eventType.equals("null")) {
                queryBuilder.append(" AND event_type = ?");
                params.add(eventType);
            }
            if (fechaDesde != null && !fechaDesde.isEmpty() && !fechaDesde.equals("null")) {
                queryBuilder.append(" AND date >= ?");
                params.add(fechaDesde);
            }
            if (fechaHasta != null && !fechaHasta.isEmpty() && !fechaHasta.equals("null")) {
                queryBuilder.append(" AND date <= ?");
                params.add(fechaHasta);
            }
            queryBuilder.append(" ORDER BY date DESC");

            Cursor c = dbSql.rawQuery(queryBuilder.toString(), params.toArray(new String[0]));

            JSONArray arr = new JSONArray();

            while (c.moveToNext()) {
                try {
                    int id = c.getInt(0);
                    String eventTypeDB = c.getString(1);
                    String date = c.getString(2);
                    String jsonString = c.getString(3);
                    int total = c.getInt(4);
                    JSONObject datosAsistencia = new JSONObject(jsonString);

                    // Filtrar por asistencia
                    if (total >= minAttendance && total <= maxAttendance) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", id);
                        obj.put("tipo", eventTypeDB);
                        obj.put("fecha", date);
                        obj.put("datos", datosAsistencia);
                        obj.put("total", total);
                        arr.put(obj);
                    }
                } catch (Exception e) {
                    Log.e("FILTER_ANALYSIS", "Error procesando evento: " + e.getMessage());
                }
            }

            c.close();
            dbSql.close();
            return arr.toString();


        } catch (Exception e) {
            Log.e("FILTER_ANALYSIS", "Error: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Fills events with sample rows on a new thread: four per month for the twelve months of the
     * year fixed in the code, 48 in all, each of type culto_principal with random counts. A dialog
     * posted to the main looper then reports how many were inserted.
     */
    @JavascriptInterface
    public void insertarDatosEjemplo() {
        new Thread(() -> {
            try {
                SQLiteDatabase dbSql = db.getWritableDatabase();

                int añoEjemplo = 2025;
                String[] meses = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

                int totalInsertados = 0;

                // Generar 4 eventos por mes para cada mes del año
                for (int mesIndex = 0; mesIndex < meses.length; mesIndex++) {
                    String mes = meses[mesIndex];
                    int eventosPorMes = 4;

                    for (int semana = 1; semana <= eventosPorMes; semana++) {
                        // Weeks 1 to 4 give days 3, 10, 17 and 24.
                        int dia = semana * 7 - 4;
                        if (dia > 28) dia = 28; // Evitar días inválidos

                        try {
                            // Generar fecha válida
                            String fecha = String.format("%d-%s-%02d", añoEjemplo, mes, dia);

                            // Generar datos aleatorios
                            int ninos = generarNumeroAleatorio(10, 45);
                            int adultos = generarNumeroAleatorio(100, 280);
                            int total = ninos + adultos;

                            // Crear JSON con datos aleatorios
                            JSONObject conteos = new JSONObject();
                            conteos.put("Niños", ninos);
                            conteos.put("Adultos", adultos);
                            JSONObject datosJson = new JSONObject();
                            // The counts sit under "datos", the key that getYearlyStats and
                            // getQuickStats hand to sumAttendance, and total stores their sum for
                            // getMonthlyStats.
                            datosJson.put("datos", conteos);

                            ContentValues cv = new ContentValues();
                            cv.put("date", fecha);
                            cv.put("event_type", "culto_principal");
                            cv.put("data_json", datosJson.toString());
                            cv.put("total", total);
                            cv.put("synced", 0);

                            dbSql.insert("events", null, cv);
                            totalInsertados++;

                        } catch (JSONException e) {
                            Log.e("DATOS_EJEMPLO", "Error creando JSON: " + e.getMessage());
                        }
                    }

                }


                // The lambda needs an effectively final local, and totalInsertados changes inside
                // the loop, so its final value is copied here.
                int finalTotal = totalInsertados;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    new AlertDialog.Builder(context)
                            .setTitle("Datos de ejemplo")
                            .setMessage("Se insertaron " + finalTotal + " eventos de ejemplo correctamente.")
                            .setPositiveButton("OK", null)
                            .show();
                });

            } catch (Exception e) {
                Log.e("DATOS_EJEMPLO", "Error general: " + e.getMessage());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage("Error insertando datos: " + e.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        }).start();
    }

    /**
     * Returns a value from min to max inclusive: nextInt(max - min + 1) yields 0 to max - min, and
     * then min is added, so for 10 and 45 it is nextInt(36) + 10. A new Random is created on each
     * call.
     */
    private int generarNumeroAleatorio(int min, int max) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    ///REPORTE
    /*=============Metodo para compartir============*/
    @JavascriptInterface
    public void shareReport(String htmlContent, String fileName) {
        // Writes the HTML text to a .doc file in the cache directory and opens a share chooser for
        // it; null or empty content only shows a toast, and no file is written.
        if (htmlContent == null || htmlContent.isEmpty()) {
            Toast.makeText(context, "Reporte vacío", Toast.LENGTH_SHORT).show();
            return;
        }

        // Forzar extensión Word
        String finalFileName = fileName.endsWith(".doc") ? fileName : fileName + ".doc";

        // The name gets ".doc" unless it already ends with it, so "reporte" becomes "reporte.doc",
        // and a cache file with the same name is overwritten. The content stays HTML; only the
        // name and the MIME type say Word.
        try {
            // 1. Crear el archivo temporal en cache
            File file = new File(context.getCacheDir(), finalFileName);
            FileOutputStream fos = new FileOutputStream(file);

            // 2. Escribir el contenido HTML (sin convertirlo a .docx real)
            fos.write(htmlContent.getBytes("UTF-8"));
            fos.flush();
            fos.close();

            // 3. Obtener URI usando FileProvider
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file
            );

            // 4. Crear Intent para compartir
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The URI comes from FileProvider with the authority package name + ".fileprovider",
            // which has to match a provider the app declares for the cache directory;
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
            shareIntent.setType("application/msword"); // MIME type para Word
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Reporte de Estadísticas");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Adjunto reporte generado desde la aplicación.");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 5. Mostrar selector de aplicaciones
            Intent chooser = Intent.createChooser(shareIntent, "Compartir reporte");
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

        } catch (IOException e) {
            // Only IOException is caught, and the name check before the try dereferences fileName,
            // so a null name throws out of the call.
            e.printStackTrace();
            Toast.makeText(context, "Error al compartir el reporte", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Ignores null or empty HTML; otherwise it hands the HTML to generarPDFDesdeHTML on the main
     * thread, because a WebView has to be created and used on the UI thread.
     */
    @JavascriptInterface
    public void exportarTablaPDF(String htmlContent) {
        if (htmlContent == null || htmlContent.isEmpty()) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            generarPDFDesdeHTML(htmlContent);
        });
    }

    /**
     * Loads the HTML into a new off-screen WebView with JavaScript and DOM storage turned off, and
     * starts printing from onPageFinished, after loading has finished. With a null base URL,
     * relative links in the HTML have nothing to resolve against.
     */
    private void generarPDFDesdeHTML(String html) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                crearPDF(view);
            }
        });

        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Opens the system print flow for the loaded page as an A4 job at 300 dpi with no margins; the
     * user picks the printer or the PDF target there, so this code writes no file itself.
     */
    private void crearPDF(WebView webView) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter("tabla_evento");

        printManager.print(
                "TablaEvento",
                adapter,
                attributes
        );
    }



    /**
     * Shares an existing PDF through the same FileProvider authority that shareReport uses,
     * granting the receiving app read access to the URI.
     */
    private void compartirPDF(File pdfFile) {
        Uri uri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                pdfFile
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, "Compartir PDF");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Gathers the dashboard counters for the current month into one object: active missions,
     * mission-event attendance and event count this month, the busiest mission's event count, and
     * missions created this month and last month.
     */
    @JavascriptInterface
    public String getDashboardMetrics() {
        try {
            JSONObject json = new JSONObject();

            // LocalDate.toString gives ISO YYYY-MM-DD, so the first seven characters are YYYY-MM;
            // minusMonths(1) carries across years, so in January the previous key is December of
            // the prior year.
            String ym = LocalDate.now().toString().substring(0, 7); // "YYYY-MM"
            String prevYm = LocalDate.now().minusMonths(1).toString().substring(0, 7);

            // None of the helpers catch their own errors, so a failure in any of them turns the
            // whole reply into "{}".
            json.put("total_misiones", getTotalMisiones());
            json.put("asistencia_mes", getAsistenciaMes(ym));
            json.put("eventos_mes", getEventosMesActual(ym));
            json.put("actividad_top", getMaxEventosPorMision(ym));
            json.put("misiones_mes", getMisionesCreadasMes(ym));
            json.put("misiones_mes_anterior", getMisionesCreadasMes(prevYm));


            return json.toString();

        } catch (Exception e) {
            Log.e("DashboardMetrics", "Error: " + e.getMessage());
            return "{}";
        }
    }
    /**
     * Returns one active mission with its own columns plus nested misionero and misionero_detalles
     * objects from two LEFT JOINs; a soft-deleted or unknown id yields "{}".
     */
    @JavascriptInterface
    public String getMisionCompleta(int misionId) {
        try {
            SQLiteDatabase database = db.getReadableDatabase();

            // 1. Obtener todos los datos de la misión incluyendo información del misionero
            String query = "SELECT m.*, " +
                    "COALESCE(mi.nombre, 'Sin misionero asignado') as misionero_nombre, " +
                    "mi.fecha_nacimiento, " +
                    "mi.direccion_particular, " +
                    "mi.estado_civil, " +
                    "mi.imagen as misionero_imagen, " +
                    "md.fecha_ingreso, " +
                    "md.cargo, " +
                    "md.observaciones, " +
                    "md.datos_contacto " +
                    "FROM misiones m " +
                    "LEFT JOIN misioneros mi ON m.misionero_id = mi.id " +
                    "LEFT JOIN misioneros_detalles md ON mi.id = md.misionero_id " +
                    "WHERE m.id = ? " +
                    "AND m.deleted_at IS NULL";

            // m.* brings the mission's own nombre and imagen, while the missionary's are aliased
            // to misionero_nombre and misionero_imagen, so getColumnIndexOrThrow("nombre") and
            // ("imagen") read the mission's values.
            Cursor c = database.rawQuery(query, new String[]{String.valueOf(misionId)});

            JSONObject misionCompleta = new JSONObject();

            // Only the first row is read; if the missionary has several detail rows, the join
            // returns one row per detail and the others are not read.
            if (c.moveToFirst()) {
                // Datos básicos de la misión
                misionCompleta.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
                misionCompleta.put("nombre", c.getString(c.getColumnIndexOrThrow("nombre")));
                misionCompleta.put("misionero_id", c.getInt(c.getColumnIndexOrThrow("misionero_id")));
                misionCompleta.put("misionero_nombre", c.getString(c.getColumnIndexOrThrow("misionero_nombre")));
                misionCompleta.put("lat", c.getString(c.getColumnIndexOrThrow("lat")));
                misionCompleta.put("lon", c.getString(c.getColumnIndexOrThrow("lon")));
                misionCompleta.put("distancia_iglesia", c.getDouble(c.getColumnIndexOrThrow("distancia_iglesia")));
                misionCompleta.put("imagen", c.getString(c.getColumnIndexOrThrow("imagen")));
                misionCompleta.put("fecha_creada", c.getString(c.getColumnIndexOrThrow("fecha_creada")));
                misionCompleta.put("iglesia_pertenece", c.getString(c.getColumnIndexOrThrow("iglesia_pertenece")));
                misionCompleta.put("distrito", c.getString(c.getColumnIndexOrThrow("distrito")));
                misionCompleta.put("visitantes_fieles", c.getInt(c.getColumnIndexOrThrow("visitantes_fieles")));
                misionCompleta.put("otros_visitantes", c.getInt(c.getColumnIndexOrThrow("otros_visitantes")));
                misionCompleta.put("testimonio", c.getString(c.getColumnIndexOrThrow("testimonio")));
                misionCompleta.put("agradecimientos", c.getString(c.getColumnIndexOrThrow("agradecimientos")));

                // Información del misionero
                JSONObject misioneroInfo = new JSONObject();
                misioneroInfo.put("nombre", c.getString(c.getColumnIndexOrThrow("misionero_nombre")));
                misioneroInfo.put("fecha_nacimiento", c.getString(c.getColumnIndexOrThrow("fecha_nacimiento")));
                misioneroInfo.put("direccion_particular", c.getString(c.getColumnIndexOrThrow("direccion_particular")));
                misioneroInfo.put("estado_civil", c.getString(c.getColumnIndexOrThrow("estado_civil")));
                misioneroInfo.put("imagen", c.getString(c.getColumnIndexOrThrow("misionero_imagen")));

                // Detalles del misionero
                JSONObject detallesMisionero = new JSONObject();
                detallesMisionero.put("fecha_ingreso", c.getString(c.getColumnIndexOrThrow("fecha_ingreso")));
                detallesMisionero.put("cargo", c.getString(c.getColumnIndexOrThrow("cargo")));
                detallesMisionero.put("observaciones", c.getString(c.getColumnIndexOrThrow("observaciones")));
                detallesMisionero.put("datos_contacto", c.getString(c.getColumnIndexOrThrow("datos_contacto")));

                // Agregar al objeto principal
                misionCompleta.put("misionero", misioneroInfo);
                misionCompleta.put("misionero_detalles", detallesMisionero);
            }

            c.close();


            return misionCompleta.toString();

        } catch (Exception e) {
            Log.e("getMisionCompleta", "Error: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * Counts the missions that are not soft-deleted; getDashboardMetrics reports it as
     * total_misiones.
     */
    public int getTotalMisiones() {
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM misiones WHERE deleted_at IS NULL", null);
        int total = 0;
        if (c.moveToFirst()) total = c.getInt(0);
        c.close();
        return total;
    }
    /**
     * Lists at most five active missions from getMisionesResumen, ordered by this month's event
     * count and then by name, adding eventos_mes and total_eventos as strings. The cursor is
     * closed here, because getMisionesResumen leaves that to its caller.
     */
    @JavascriptInterface
    public String getMisionesListado() {
        try {
            String ym = LocalDate.now().toString().substring(0,7);

            Cursor c = getMisionesResumen(ym);
            JSONArray arr = new JSONArray();

            while (c.moveToNext()) {
                JSONObject o = new JSONObject();

                o.put("id", c.getInt(c.getColumnIndexOrThrow("id")));
                o.put("nombre", c.getString(c.getColumnIndexOrThrow("nombre")));
                o.put("misionero_id", c.getInt(c.getColumnIndexOrThrow("misionero_id")));
                o.put("misionero_nombre", c.getString(c.getColumnIndexOrThrow("misionero_nombre")));
                o.put("lat", c.getString(c.getColumnIndexOrThrow("lat")));
                o.put("lon", c.getString(c.getColumnIndexOrThrow("lon")));
                o.put("distancia_iglesia", c.getDouble(c.getColumnIndexOrThrow("distancia_iglesia")));
                o.put("imagen", c.getString(c.getColumnIndexOrThrow("imagen")));
                o.put("fecha_creada", c.getString(c.getColumnIndexOrThrow("fecha_creada")));
                o.put("iglesia_pertenece", c.getString(c.getColumnIndexOrThrow("iglesia_pertenece")));
                o.put("distrito", c.getString(c.getColumnIndexOrThrow("distrito")));
                o.put("visitantes_fieles", c.getInt(c.getColumnIndexOrThrow("visitantes_fieles")));
                o.put("otros_visitantes", c.getInt(c.getColumnIndexOrThrow("otros_visitantes")));
                o.put("testimonio", c.getString(c.getColumnIndexOrThrow("testimonio")));
                o.put("agradecimientos", c.getString(c.getColumnIndexOrThrow("agradecimientos")));

                o.put("eventos_mes", c.getString(c.getColumnIndexOrThrow("eventos_mes")));
                o.put("total_eventos", c.getString(c.getColumnIndexOrThrow("total_eventos")));

                arr.put(o);
            }

            c.close();
            return arr.toString();
        } catch (Exception e) {
            Log.e("getMisionesListado", "Error: " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Sums attendance over all mission events; IFNULL turns the NULL that SUM gives on an empty
     * table into 0.
     */
    public int getAsistenciaTotal() {
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT IFNULL(SUM(asistencia),0) FROM eventos_misiones", null);
        int total = 0;
        if (c.moveToFirst()) total = c.getInt(0);
        c.close();
        return total;
    }

    /**
     * Counts the mission events whose date starts with the given YYYY-MM prefix, whatever the day.
     */
    public int getEventosMesActual(String yearMonth) {
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM eventos_misiones WHERE date LIKE ?", new String[]{yearMonth + "%"});
        int total = 0;
        if (c.moveToFirst()) total = c.getInt(0);
        c.close();
        return total;
    }

    /**
     * Returns an open cursor that the caller has to close. Two correlated subqueries count each
     * mission's events in total and within the month prefix; the ordering puts the busiest
     * missions of the month first, and LIMIT 5 keeps five of them.
     */
    public Cursor getMisionesResumen(String yearMonth) {
        SQLiteDatabase database = db.getReadableDatabase();
        return database.rawQuery("SELECT m.id, m.nombre, COALESCE(mi.nombre, 'Sin misionero asignado') as misionero_nombre, m.misionero_id, m.lat, m.lon, m.imagen, m.distancia_iglesia, m.iglesia_pertenece, m.distrito, m.visitantes_fieles, m.otros_visitantes, m.testimonio, m.agradecimientos,m.deleted_at, m.fecha_creada, (SELECT COUNT(*) FROM eventos_misiones e WHERE e.mision_id = m.id) AS total_eventos, (SELECT COUNT(*) FROM eventos_misiones e WHERE e.mision_id = m.id AND e.date LIKE ?) AS eventos_mes FROM misiones m LEFT JOIN misioneros mi ON m.misionero_id = mi.id WHERE m.deleted_at IS NULL ORDER BY eventos_mes DESC, m.nombre ASC LIMIT 5", new String[]{yearMonth + "%"});
    }

    /**
     * Sums the attendance of mission events within the month prefix, 0 when there are none.
     */
    public int getAsistenciaMes(String yearMonth) {
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT IFNULL(SUM(asistencia),0) FROM eventos_misiones WHERE date LIKE ?", new String[]{yearMonth + "%"});
        int total = 0;
        if (c.moveToFirst()) total = c.getInt(0);
        c.close();
        return total;
    }

    /**
     * The inner query counts each mission's events in the month and the outer query takes the
     * largest count, so missions with 3, 1 and 4 events give 4. With no events the inner result is
     * empty, MAX is NULL and IFNULL returns 0.
     */
    public int getMaxEventosPorMision(String yearMonth) {
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery("SELECT IFNULL(MAX(cnt),0) FROM (" +
                "   SELECT COUNT(*) AS cnt " +
                "   FROM eventos_misiones " +
                "   WHERE date LIKE ? " +
                "   GROUP BY mision_id" +
                ")", new String[]{yearMonth + "%"});

        int max = 0;
        if (c.moveToFirst()) max = c.getInt(0);
        c.close();
        return max;
    }

    /**
     * Counts active missions whose fecha_creada starts with the YYYY-MM prefix, so a stored
     * creation date has to begin in that form to be counted.
     */
    public int getMisionesCreadasMes(String yearMonth) {
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery(
                "SELECT COUNT(*) FROM misiones WHERE fecha_creada LIKE ? AND deleted_at IS NULL",
                new String[]{yearMonth + "%"}
        );

        int total = 0;
        if (c.moveToFirst()) total = c.getInt(0);
        c.close();
        return total;
    }
    /**
     * Ids of 0 or less mean no missionary and return the placeholder text without a query; an
     * unknown or soft-deleted id returns the same text.
     */
    @JavascriptInterface
    public String getNombreMisionero(int misioneroId) {
        if (misioneroId <= 0) {
            return "Sin misionero asignado";
        }

        SQLiteDatabase database = db.getReadableDatabase();
        Cursor c = database.rawQuery(
                "SELECT nombre FROM misioneros WHERE id = ? AND deleted_at IS NULL",
                new String[]{String.valueOf(misioneroId)}
        );

        String nombre = "Sin misionero asignado";
        if (c.moveToFirst()) {
            nombre = c.getString(0);
        }

        c.close();

        return nombre;
    }

    /**
     * Lists a year's mission events, newest first, each with a nested mision object. The INNER
     * JOIN drops events whose mission row no longer exists and soft-deleted missions are filtered
     * out, while the LEFT JOIN to misioneros keeps missions without one, labelled by COALESCE.
     */
    @JavascriptInterface
    public String getAllEventsMisiones(int year) {
        SQLiteDatabase database = db.getReadableDatabase();
        JSONArray eventosArray = new JSONArray();

        String query =
                "SELECT em.id, em.mision_id, em.date, em.asistencia, " +
                        "m.nombre, m.lat, m.lon, m.imagen, " +
                        "COALESCE(mi.nombre, 'Sin misionero asignado') as misionero_nombre " +
                        "FROM eventos_misiones em " +
                        "INNER JOIN misiones m ON m.id = em.mision_id " +
                        "LEFT JOIN misioneros mi ON m.misionero_id = mi.id " +
                        "WHERE m.deleted_at IS NULL AND em.date LIKE ? " +
                        "ORDER BY em.date DESC";

        Cursor cursor = null;
        try {
            // year + "-%" limits the rows to dates that start with that year.
            cursor = database.rawQuery(query,new String[]{year + "-%"});

            while (cursor.moveToNext()) {
                JSONObject evento = new JSONObject();
                evento.put("id",
                        cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                evento.put("mision_id",
                        cursor.getInt(cursor.getColumnIndexOrThrow("mision_id")));
                evento.put("fecha",
                        cursor.getString(cursor.getColumnIndexOrThrow("date")));
                evento.put("asistencia",
                        cursor.getInt(cursor.getColumnIndexOrThrow("asistencia")));

                JSONObject mision = new JSONObject();
                mision.put("nombre",
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                mision.put("misionero",
                        cursor.getString(cursor.getColumnIndexOrThrow("misionero_nombre")));
                mision.put("lat",
                        cursor.getString(cursor.getColumnIndexOrThrow("lat")));
                mision.put("lon",
                        cursor.getString(cursor.getColumnIndexOrThrow("lon")));
                mision.put("imagen",
                        cursor.getString(cursor.getColumnIndexOrThrow("imagen")));

                evento.put("mision", mision);
                eventosArray.put(evento);
            }

        } catch (Exception e) {
            // Errors are only logged, so the events gathered before a failure are still returned;
            // the cursor is closed in finally either way.
            Log.e("DB", "Error en getAllEventsMisiones", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventosArray.toString();
    }

    /**
     * Returns a mission's events for one year with summary statistics and the mission and
     * missionary names; on an exception the object holds only what was added before it.
     */
    @JavascriptInterface
    public String getEventosPorMision(int misionId, int year) {
        SQLiteDatabase dbSql = db.getReadableDatabase();
        JSONObject resultado = new JSONObject();
        JSONArray arr = new JSONArray();

        try {
            Cursor c = dbSql.rawQuery(
                    "SELECT id, date, asistencia FROM eventos_misiones WHERE mision_id = ? AND date LIKE ? ORDER BY date DESC",
                    new String[]{String.valueOf(misionId), year + "-%"}
            );

            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                o.put("id", c.getInt(0));
                o.put("fecha", c.getString(1));
                o.put("asistencia", c.getInt(2));
                arr.put(o);
            }
            c.close();

            // COUNT always produces one row, so moveToFirst succeeds even with no events; in that
            // case SUM, AVG, MAX and MIN are NULL.
            Cursor statsCursor = dbSql.rawQuery(
                    "SELECT " +
                            "COUNT(*) as total_eventos, " +
                            "SUM(asistencia) as total_asistencia, " +
                            "AVG(asistencia) as promedio_asistencia, " +
                            "MAX(asistencia) as max_asistencia, " +
                            "MIN(asistencia) as min_asistencia " +
                            "FROM eventos_misiones " +
                            "WHERE mision_id = ? AND date LIKE ?",
                    new String[]{String.valueOf(misionId), year + "-%"}
            );

            JSONObject estadisticas = new JSONObject();
            if (statsCursor.moveToFirst()) {
                estadisticas.put("total_eventos", statsCursor.getInt(0));
                estadisticas.put("total_asistencia", statsCursor.getInt(1));
                // The average keeps two decimals, so 95, 100 and 110 average 101.666… and are sent
                // as 101.67.
                estadisticas.put("promedio_asistencia", Math.round(statsCursor.getDouble(2) * 100.0) / 100.0);
                estadisticas.put("max_asistencia", statsCursor.getInt(3));
                estadisticas.put("min_asistencia", statsCursor.getInt(4));
            }
            statsCursor.close();

            resultado.put("eventos", arr);
            resultado.put("estadisticas", estadisticas);

            // The names come from a separate query that does not check deleted_at, so a
            // soft-deleted mission still gets its name.
            Cursor misionCursor = dbSql.rawQuery(
                    "SELECT m.nombre, COALESCE(mi.nombre, 'Sin misionero asignado') as misionero_nombre " +
                            "FROM misiones m " +
                            "LEFT JOIN misioneros mi ON m.misionero_id = mi.id " +
                            "WHERE m.id = ?",
                    new String[]{String.valueOf(misionId)}
            );

            if (misionCursor.moveToFirst()) {
                resultado.put("nombre_mision", misionCursor.getString(0));
                resultado.put("misionero", misionCursor.getString(1));
            }
            misionCursor.close();

        } catch (Exception e) {
            Log.e("getEventosPorMision", "Error: " + e.getMessage());
        } finally {
            // The database handle is closed in finally, after all three cursors are done.
            dbSql.close();
        }

        return resultado.toString();
    }
    /**
     * Builds the options for a select: first a placeholder with id 0, matching the 0 that
     * saveMission and updateMission store for "no missionary", then the active missionaries sorted
     * by name.
     */
    @JavascriptInterface
    public String getMisionerosParaSelect() {
        SQLiteDatabase dbSql = db.getReadableDatabase();

        Cursor c = dbSql.rawQuery("SELECT id, nombre FROM misioneros WHERE deleted_at IS NULL ORDER BY nombre", null);

        JSONArray arr = new JSONArray();

        // Agregar opción vacía al inicio
        JSONObject emptyOption = new JSONObject();
        try {
            emptyOption.put("id", 0);
            emptyOption.put("nombre", "Seleccionar misionero...");
            arr.put(emptyOption);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        while (c.moveToNext()) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", c.getInt(0));
                o.put("nombre", c.getString(1));
                arr.put(o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        return arr.toString();
    }
    /**
     * True when an active mission has this id; soft-deleted missions count as absent.
     */
    @JavascriptInterface
    public boolean existeMision(int misionId) {
        SQLiteDatabase database = db.getReadableDatabase();

        Cursor c = database.rawQuery(
                "SELECT COUNT(*) FROM misiones WHERE id = ? AND deleted_at IS NULL",
                new String[]{String.valueOf(misionId)}
        );

        boolean existe = false;

        if (c.moveToFirst()) {
            existe = c.getInt(0) > 0;
        }

        c.close();

        return existe;
    }
    /**
     * Updates only the attendance of a mission event. mision_id and date still have to be present
     * in the JSON, because getInt and getString throw on missing keys, and the catch then only
     * logs.
     */
    @JavascriptInterface
    public void updateEventoMision(String json) {

        try {
            JSONObject obj = new JSONObject(json);

            int id = obj.getInt("id");
            int misionId = obj.getInt("mision_id");
            String date = obj.getString("date");
            int asistencia = obj.getInt("asistencia");

            SQLiteDatabase dbSql = db.getWritableDatabase();

            ContentValues cv = new ContentValues();

            cv.put("asistencia", asistencia);

            dbSql.update("eventos_misiones", cv, "id=?", new String[]{String.valueOf(id)});

            dbSql.close();

        } catch (Exception e) {
            Log.e("UPDATE_EVENTO_MISION", e.getMessage());
        }
    }


    /**
     * Hard-deletes one mission event; the id arrives as a string and is bound as given.
     */
    @JavascriptInterface
    public void deleteEventoMision(String id) {
        Log.d("deleteEventoMision: ",id+"");

        try {
            SQLiteDatabase dbSql = db.getWritableDatabase();

            dbSql.delete("eventos_misiones", "id=?", new String[]{id});

            dbSql.close();

        } catch (Exception e) {
            Log.e("DELETE_EVENTO_MISION", e.getMessage());
        }
    }
    /**
     * Inserts a mission event from JSON with mision_id, date and asistencia. Returns false when a
     * key is missing or something throws, and true once the insert call has returned.
     */
    @JavascriptInterface
    public boolean createEventoMision(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            int misionid = obj.getInt("mision_id");
            String date = obj.getString("date");
            int asistencia = obj.getInt("asistencia");

            SQLiteDatabase dbSql = db.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("mision_id", misionid);
            cv.put("date", date);
            cv.put("asistencia", asistencia);

            dbSql.insert("eventos_misiones", null, cv);

            dbSql.close();

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when fine location has been granted; coarse location alone gives false.
     */
    @JavascriptInterface
    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's details screen in system settings, where the user can grant permissions by
     * hand. The package URI built from the app's package name selects that screen, and
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-Activity context.
     */
    @JavascriptInterface
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /// AJUSTES
    @JavascriptInterface
    public String getStorageUsage() {
        // Sums the file sizes under the internal files directory, the cache directory and the
        // app's external files directory, each walked recursively by getFolderSize, and reports
        // used, total and free megabytes.
        try {
            File dataDir = context.getFilesDir();
            File cacheDir = context.getCacheDir();
            File externalDir = context.getExternalFilesDir(null);

            long totalSize = 0;

            if (dataDir != null && dataDir.exists()) {
                totalSize += getFolderSize(dataDir);
            }
            if (cacheDir != null && cacheDir.exists()) {
                totalSize += getFolderSize(cacheDir);
            }
            if (externalDir != null && externalDir.exists()) {
                totalSize += getFolderSize(externalDir);
            }

            // Bytes become megabytes by dividing by 1024 * 1024, so 5,242,880 bytes is 5.0. total
            // is fixed at 1024, and free is 1024 minus the unrounded used value, so it is not
            // rounded as used is.
            double usedMB = (double) totalSize / (1024 * 1024);
            double totalMB = 1024.0; // 1GB de ejemplo

            JSONObject result = new JSONObject();
            result.put("used", Math.round(usedMB * 100.0) / 100.0);
            result.put("total", totalMB);
            result.put("free", totalMB - usedMB);

            return result.toString();

        } catch (Exception e) {
            Log.e("WebAppInterface", "Error en getStorageUsage: " + e.getMessage());
            return "{\"error\": \"" + e.getMessage() + "\"}";
        }
    }
    
    @JavascriptInterface
    public String clearImageCache() {
        // Deletes image files from several app folders and reports the megabytes freed.
        // deleteImageFiles walks the cache directory, the external and internal images folders and
        // thumbnails recursively; the misiones, misioneros and miembros folders are scanned one
        // level deep with isImageFile.
        try {
            long deletedSize = 0;
            
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.exists()) {
                deletedSize += deleteImageFiles(cacheDir, IMAGE_EXTENSIONS);
            }

            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null && externalDir.exists()) {
                File imagesDir = new File(externalDir, "images");
                if (imagesDir.exists()) {
                    deletedSize += deleteImageFiles(imagesDir, IMAGE_EXTENSIONS);
                }
            }
            
            File internalImagesDir = new File(context.getFilesDir(), "images");
            if (internalImagesDir.exists()) {
                deletedSize += deleteImageFiles(internalImagesDir, IMAGE_EXTENSIONS);
            }
            
            File misionesDir = new File(context.getFilesDir(), "misiones");
            File misionerosDir = new File(context.getFilesDir(), "misioneros");
            File miembrosDir = new File(context.getFilesDir(), "miembros");
            
            if (misionesDir.exists() && misionesDir.isDirectory()) {
                File[] files = misionesDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && isImageFile(file)) {
                            deletedSize += file.length();
                            if (file.delete()) {
                                Log.d("WebAppInterface", "Eliminada: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            
            if (misionerosDir.exists() && misionerosDir.isDirectory()) {
                File[] files = misionerosDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && isImageFile(file)) {
                            deletedSize += file.length();
                            if (file.delete()) {
                                Log.d("WebAppInterface", "Eliminada: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            
            if (miembrosDir.exists() && miembrosDir.isDirectory()) {
                File[] files = miembrosDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && isImageFile(file)) {
                            deletedSize += file.length();
                            if (file.delete()) {
                                Log.d("WebAppInterface", "Eliminada: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            
            File thumbnailsDir = new File(context.getCacheDir(), "thumbnails");
            if (thumbnailsDir.exists()) {
                deletedSize += deleteImageFiles(thumbnailsDir, IMAGE_EXTENSIONS);
            }

            // The three folders exist after this call whether or not they did before.
            if (!misionesDir.exists()) misionesDir.mkdirs();
            if (!misionerosDir.exists()) misionerosDir.mkdirs();
            if (!miembrosDir.exists()) miembrosDir.mkdirs();

            JSONObject result = new JSONObject();
            result.put("success", true);
            // deletedMB keeps two decimals; the message uses String.format with "%.2f", which
            // follows the default locale and may print a comma as the decimal mark.
            result.put("deletedMB", Math.round((double) deletedSize / (1024 * 1024) * 100.0) / 100.0);
            result.put("message", "Se liberaron " + String.format("%.2f", (double) deletedSize / (1024 * 1024)) + " MB");
            
            return result.toString();

        } catch (Exception e) {
            Log.e("WebAppInterface", "Error en clearImageCache: " + e.getMessage());
            return "{\"success\": false, \"message\": \"Error: " + e.getMessage() + "\"}";
        }
    }
    /**
     * Lower-cases the name and accepts the same six extensions as IMAGE_EXTENSIONS, so "IMG.PNG"
     * counts.
     */
    private boolean isImageFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ||
               name.endsWith(".png") || name.endsWith(".gif") ||
               name.endsWith(".bmp") || name.endsWith(".webp");
    }

    /**
     * Recursive total of file lengths; a missing folder, or one whose listing returns null, adds
     * 0.
     */
    private long getFolderSize(File folder) {
        long size = 0;
        if (folder == null || !folder.exists()) return 0;
        
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getFolderSize(file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Recurses into sub-folders and deletes the files whose lower-cased name ends with one of the
     * given extensions, returning the summed size of those files. The break stops at the first
     * matching extension, so a file is counted once, and folders themselves are kept.
     */
    private long deleteImageFiles(File folder, String[] extensions) {
        long deletedSize = 0;
        if (folder == null || !folder.exists()) return 0;
        
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deletedSize += deleteImageFiles(file, extensions);
                } else {
                    for (String ext : extensions) {
                        if (file.getName().toLowerCase().endsWith(ext)) {
                            deletedSize += file.length();
                            file.delete();
                            break;
                        }
                    }
                }
            }
        }
        return deletedSize;
    }

    /**
     * Deletes the children before the folder, because File.delete removes a directory only when it
     * is empty; the returned total also includes each directory's own length value.
     */
    private long deleteFolder(File folder) {
        long deletedSize = 0;
        if (folder == null || !folder.exists()) return 0;
        
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    deletedSize += deleteFolder(file);
                }
            }
        }
        deletedSize += folder.length();
        folder.delete();
        return deletedSize;
    }
    /**
     * Permanently removes a mission and all its mission events inside one transaction.
     */
    @JavascriptInterface
    public boolean eliminarMisionDefinitiva(int misionId) {
        SQLiteDatabase database = null;

        try {
            database = db.getWritableDatabase();

            // 1) Iniciar transacción
            database.beginTransaction();

            // 2) Eliminar eventos asociados
            database.delete("eventos_misiones", "mision_id = ?", new String[]{String.valueOf(misionId)});

            // 3) Eliminar misión
            int rows = database.delete("misiones", "id = ?", new String[]{String.valueOf(misionId)});

            // Returning false before setTransactionSuccessful makes endTransaction in finally roll
            // back, so the event deletion is undone when no mission has that id.
            if (rows == 0) {
                // Si no se eliminó nada (ID no existe)
                return false;
            }

            database.setTransactionSuccessful();
            return true;

        } catch (Exception e) {
            Log.e("DB_DELETE", "Error al eliminar misión definitiva", e);
            return false;

        } finally {
            // endTransaction commits only when setTransactionSuccessful ran; on an exception or
            // the early false it rolls both deletes back.
            if (database != null) {
                database.endTransaction();
                database.close();
            }
        }
    }

    /**
     * Builds a per-mission report of events and attendance by month, within an optional date range
     * from the JSON. Each active mission appears once, with eventos_por_mes keyed by YYYY-MM,
     * totals over the range and a rounded average attendance.
     */
    @JavascriptInterface
    public String obtenerReporteMisionesAnual(String filtrosJson) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            JSONObject filtros = new JSONObject(filtrosJson);
            // Without fechaDesde or fechaHasta the bounds span every four-digit year, so all
            // events are included; BETWEEN on text includes both ends.
            String fechaDesde = filtros.optString("fechaDesde", "0000-01-01");
            String fechaHasta = filtros.optString("fechaHasta", "9999-12-31");


            database = db.getReadableDatabase();

            // Consulta con filtro de fechas aplicado en tiempo de ejecución
            String sql = "SELECT "
                    + "m.id AS mision_id, "
                    + "m.nombre AS mision_nombre, "
                    + "m.misionero_id AS misionero_id, "
                    + "mi.nombre, "
                    + "substr(e.date,1,7) AS mes, "
                    + "COUNT(e.id) AS eventos_mes, "
                    + "SUM(e.asistencia) AS asistencia_mes "
                    + "FROM misiones m "
                    + "LEFT JOIN misioneros mi ON mi.id = m.misionero_id "
                    + "LEFT JOIN eventos_misiones e ON e.mision_id = m.id AND e.date BETWEEN ? AND ? "
                    + "WHERE m.deleted_at IS NULL "
                    + "GROUP BY m.id, mes "
                    + "ORDER BY m.nombre, mes";

            // The date test sits in the LEFT JOIN's ON clause, so a mission with no events in
            // range still returns one row, with mes NULL, COUNT 0 and SUM NULL; otherwise GROUP BY
            // m.id, mes gives one row per mission and month.
            cursor = database.rawQuery(sql, new String[]{fechaDesde, fechaHasta});

            // LinkedHashMap keeps the SQL order by mission name and month while merging the month
            // rows of a mission into one object.
            Map<Integer, JSONObject> mapaMisiones = new LinkedHashMap<>();

            while (cursor.moveToNext()) {
                int misionId = cursor.getInt(0);
                String nombre = cursor.getString(1);
                String misionero = cursor.getString(3);
                String mes = cursor.getString(4);
                // The isNull checks turn the NULL sum of an empty-range row into 0.
                int eventosMes = cursor.isNull(5) ? 0 : cursor.getInt(5);
                int asistenciaMes = cursor.isNull(6) ? 0 : cursor.getInt(6);

                JSONObject fila = mapaMisiones.get(misionId);
                if (fila == null) {
                    fila = new JSONObject();
                    fila.put("mision_id", misionId);
                    fila.put("mision_nombre", nombre);
                    fila.put("misionero", misionero);
                    fila.put("eventos_por_mes", new JSONObject());
                    fila.put("eventos_total", 0);
                    fila.put("asistencia_total", 0);
                    mapaMisiones.put(misionId, fila);
                }

                // A row with NULL mes creates the mission's entry but adds no month, so such a
                // mission ends with an empty eventos_por_mes and zero totals.
                if (mes != null) {
                    fila.getJSONObject("eventos_por_mes").put(mes, eventosMes);
                    fila.put("eventos_total", fila.getInt("eventos_total") + eventosMes);
                    fila.put("asistencia_total", fila.getInt("asistencia_total") + asistenciaMes);
                }
            }

            JSONArray resultado = new JSONArray();
            for (JSONObject mision : mapaMisiones.values()) {
                int totalEventos = mision.getInt("eventos_total");
                int totalAsistencia = mision.getInt("asistencia_total");
                // The average is a whole number from Math.round on a float: 250 people over 3
                // events is 83.33…, sent as 83; with no events it is 0.
                int promedio = totalEventos > 0 ? Math.round((float) totalAsistencia / totalEventos) : 0;

                mision.put("promedio_asistencia", promedio);
                resultado.put(mision);
            }
            Log.d("obtenerReporteMisionesAnual: ", resultado.toString());
            return resultado.toString();

        } catch (Exception e) {
            Log.e("REPORTE_MISIONES", "Error generando reporte", e);
            return "[]";
        } finally {
            if (cursor != null) cursor.close();
            if (database != null) database.close();
        }
    }
    /**
     * Compares lay visits for a month with the month before: for each month, the number of visit
     * rows and the sum of their visitas.
     */
    @JavascriptInterface
    public String getResumenVisitasLaicas(int year, int month) {
        SQLiteDatabase database = db.getReadableDatabase();
        // month has to be 1 to 12, because LocalDate.of throws outside that range, and this
        // happens before any try. For month 1 the previous month is 12 of the year before, so its
        // key is (year - 1) + "-12".
        String mesActual = String.format("%04d-%02d", year, month);
        LocalDate fechaAnterior = LocalDate.of(year, month, 1).minusMonths(1);
        String mesAnterior = fechaAnterior.toString().substring(0, 7);
        int conteoVisitasMesActual = getConteoVisitasMes(database, mesActual);
        int conteoVisitasMesAnterior = getConteoVisitasMes(database, mesAnterior);
        int sumaPersonasMesActual = getSumaPersonasMes(database, mesActual);
        int sumaPersonasMesAnterior = getSumaPersonasMes(database, mesAnterior);
        JSONObject obj = new JSONObject();
        try {
            obj.put("visitas_mes", conteoVisitasMesActual);
            obj.put("visitas_mes_anterior", conteoVisitasMesAnterior);
            obj.put("personas_mes", sumaPersonasMesActual);
            obj.put("personas_mes_anterior", sumaPersonasMesAnterior);
        } catch (Exception e) {
            return "{}";
        }
        return obj.toString();
    }
    /**
     * Counts the visitas_laicas rows whose first seven date characters equal ym, a YYYY-MM key.
     * Inside this method the parameter named db shadows the field of the same name.
     */
    private int getConteoVisitasMes(SQLiteDatabase db, String ym) {
        Cursor c = db.rawQuery(
                "SELECT COUNT(*) FROM visitas_laicas WHERE substr(date,1,7)=?",
                new String[]{ym}
        );
        int conteo = 0;
        if (c.moveToFirst()) {
            conteo = c.getInt(0);
        }
        c.close();
        return conteo;
    }
    /**
     * Sums visitas for the month key, with IFNULL giving 0 when no row matches.
     */
    private int getSumaPersonasMes(SQLiteDatabase db, String ym) {
        Cursor c = db.rawQuery(
                "SELECT IFNULL(SUM(visitas),0) FROM visitas_laicas WHERE substr(date,1,7)=?",
                new String[]{ym}
        );
        int suma = 0;
        if (c.moveToFirst()) {
            suma = c.getInt(0);
        }
        c.close();
        return suma;
    }


    /**
     * Returns twelve entries, oldest first, ending with the given month: i runs from 11 down to 0,
     * and each step subtracts i months from day 1 of the base month. Each entry holds the short
     * Spanish month name and that month's summed visitas.
     */
    @JavascriptInterface
    public String getVisitasLaicas12Meses(int year, int month) {
        SQLiteDatabase database = db.getReadableDatabase();
        JSONArray arr = new JSONArray();
        // With month 12 the entries run from January to December of that year; with month 3 they
        // start at April of the previous year.
        LocalDate base = LocalDate.of(year, month, 1);
        for (int i = 11; i >= 0; i--) {
            LocalDate d = base.minusMonths(i);
            String ym = d.toString().substring(0, 7);
            int sumaPersonas = getSumaPersonasMes(database, ym);
            JSONObject o = new JSONObject();
            try {
                o.put("mes", d.getMonth().getDisplayName(TextStyle.SHORT, new Locale("es")));
                o.put("total", sumaPersonas);
            } catch (Exception ignored) {
            }
            arr.put(o);
        }
        if (arr.length() > 0) {
            return arr.toString();
        } else {
            return "[]";
        }
    }
    /**
     * Inserts one visit record; the result is true only when insert returned a row id rather than
     * -1. The local db shadows the field.
     */
    @JavascriptInterface
    public boolean guardarVisitaLaica(String fecha, int visitas) {
        try {
            SQLiteDatabase db = this.db.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("date", fecha);
            values.put("visitas", visitas);

            long result = db.insert("visitas_laicas", null, values);
            db.close();

            return result != -1;  // Retorna true si se insertó correctamente

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Counts the visit rows and sums visitas between two dates, both ends included as BETWEEN does
     * on text. Any failure sets both to 0, so the reply always carries the two keys.
     */
    @JavascriptInterface
    public String getHistoricoVisitasLaicas(String fechaInicio, String fechaFin) {
        SQLiteDatabase database = db.getReadableDatabase();
        JSONObject resultado = new JSONObject();

        try {
            // Obtener total de visitas en el rango de fechas
            Cursor cursorVisitas = database.rawQuery(
                    "SELECT COUNT(*) FROM visitas_laicas WHERE date BETWEEN ? AND ?",
                    new String[]{fechaInicio, fechaFin}
            );
            int totalVisitas = 0;
            if (cursorVisitas.moveToFirst()) {
                totalVisitas = cursorVisitas.getInt(0);
            }
            cursorVisitas.close();

            // Obtener total de personas en el rango de fechas
            Cursor cursorPersonas = database.rawQuery(
                    "SELECT IFNULL(SUM(visitas), 0) FROM visitas_laicas WHERE date BETWEEN ? AND ?",
                    new String[]{fechaInicio, fechaFin}
            );
            int totalPersonas = 0;
            if (cursorPersonas.moveToFirst()) {
                totalPersonas = cursorPersonas.getInt(0);
            }
            cursorPersonas.close();

            database.close();

            // Crear objeto JSON con los resultados
            resultado.put("total_visitas", totalVisitas);
            resultado.put("total_personas", totalPersonas);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultado.put("total_visitas", 0);
                resultado.put("total_personas", 0);
            } catch (JSONException ex) {
                // Si ni siquiera podemos crear JSON, devolver string manual
                return "{\"total_visitas\":0,\"total_personas\":0}";
            }
        }

        return resultado.toString();
    }




    // Método para obtener todos los misioneros
    @JavascriptInterface
    public String getMisioneros() {
        // Lists active missionaries, replacing null text fields with empty strings so the page
        // receives every key.
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM misioneros WHERE deleted_at IS NULL", null);

        JSONArray misionerosArray = new JSONArray();
        // moveToFirst followed by do-while visits each row once and skips the loop on an empty
        // result.
        if (cursor.moveToFirst()) {
            do {
                JSONObject misionero = new JSONObject();
                try {
                    misionero.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                    misionero.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));

                    String fechaNacimiento = cursor.getString(cursor.getColumnIndex("fecha_nacimiento"));
                    misionero.put("fecha_nacimiento", fechaNacimiento != null ? cursor.getString(cursor.getColumnIndex("fecha_nacimiento")) : "");

                    misionero.put("direccion_particular", cursor.getString(cursor.getColumnIndex("direccion_particular")) != null ? cursor.getString(cursor.getColumnIndex("direccion_particular")) : "");
                    misionero.put("estado_civil", cursor.getString(cursor.getColumnIndex("estado_civil")) != null ? cursor.getString(cursor.getColumnIndex("estado_civil")) : "");
                    misionero.put("imagen", cursor.getString(cursor.getColumnIndex("imagen")) != null ? cursor.getString(cursor.getColumnIndex("imagen")) : "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After a JSONException the partly filled object is still added to the array.
                misionerosArray.put(misionero);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Log.d("Misioneros: ",misionerosArray.toString());

        return misionerosArray.toString();
    }

    // Método para obtener detalles de un misionero
    @JavascriptInterface
    public String getMisioneroDetalles(int misioneroId) {
        // Returns the first active detail row of a missionary, or "{}" when there is none.
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM misioneros_detalles WHERE misionero_id = ? AND deleted_at IS NULL", new String[]{String.valueOf(misioneroId)});

        JSONObject detalles = new JSONObject();
        if (cursor.moveToFirst()) {
            try {
                detalles.put("fecha_ingreso", cursor.getString(cursor.getColumnIndex("fecha_ingreso")));
                detalles.put("cargo", cursor.getString(cursor.getColumnIndex("cargo")));
                detalles.put("observaciones", cursor.getString(cursor.getColumnIndex("observaciones")));
                detalles.put("datos_contacto", cursor.getString(cursor.getColumnIndex("datos_contacto")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return detalles.toString();
    }

    // Método para insertar un nuevo misionero
    @JavascriptInterface
    public void insertMisionero(String misioneroJson, String detallesJson) {
        // Inserts a missionary and then a detail row linked by the new row id. Optional keys that
        // are absent or null are left out of ContentValues, so this insert does not set those
        // columns.
        try {
            SQLiteDatabase db = this.db.getWritableDatabase();

            JSONObject misionero = new JSONObject(misioneroJson);
            JSONObject detalles = new JSONObject(detallesJson);

            ContentValues values = new ContentValues();
            values.put("nombre", misionero.getString("nombre"));


            if (misionero.has("fecha_nacimiento") && !misionero.isNull("fecha_nacimiento")) {
                values.put("fecha_nacimiento", misionero.getString("fecha_nacimiento"));

            }

            if (misionero.has("direccion_particular") && !misionero.isNull("direccion_particular")) {
                values.put("direccion_particular", misionero.getString("direccion_particular"));
            }

            if (misionero.has("estado_civil") && !misionero.isNull("estado_civil")) {
                values.put("estado_civil", misionero.getString("estado_civil"));
            }

            if (misionero.has("imagen") && !misionero.isNull("imagen")) {
                values.put("imagen", misionero.getString("imagen"));
            }

            // insert returns the new row id, or -1 on failure, and that value becomes misionero_id
            // of the detail row.
            long misioneroId = db.insert("misioneros", null, values);

            ContentValues detallesValues = new ContentValues();
            detallesValues.put("misionero_id", misioneroId);

            if (detalles.has("fecha_ingreso") && !detalles.isNull("fecha_ingreso")) {
                detallesValues.put("fecha_ingreso", detalles.getString("fecha_ingreso"));
            }

            if (detalles.has("cargo") && !detalles.isNull("cargo")) {
                detallesValues.put("cargo", detalles.getString("cargo"));
            }

            if (detalles.has("observaciones") && !detalles.isNull("observaciones")) {
                detallesValues.put("observaciones", detalles.getString("observaciones"));
            }

            if (detalles.has("datos_contacto") && !detalles.isNull("datos_contacto")) {
                detallesValues.put("datos_contacto", detalles.getString("datos_contacto"));
            }

            db.insert("misioneros_detalles", null, detallesValues);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void updateMisionero(String misioneroJson, String detallesJson) {
        // Updates a missionary by id and creates or updates its detail row. A key present with
        // JSON null writes SQL NULL, while an absent key leaves the column as stored, so {"id": 4,
        // "nombre": "X", "cargo": null} changes nombre, clears cargo and keeps the other fields.
        try {
            SQLiteDatabase db = this.db.getWritableDatabase();

            JSONObject misionero = new JSONObject(misioneroJson);
            JSONObject detalles = new JSONObject(detallesJson);

            int misioneroId = misionero.getInt("id");

            // Actualizar tabla misionero
            ContentValues values = new ContentValues();
            values.put("nombre", misionero.getString("nombre"));

            // Manejar fecha_nacimiento - puede ser null o estar vacío
            if (misionero.has("fecha_nacimiento")) {
                values.put("fecha_nacimiento", misionero.isNull("fecha_nacimiento") ? null : misionero.getString("fecha_nacimiento"));
            }

            // Manejar direccion_particular - puede ser null o estar vacío
            if (misionero.has("direccion_particular")) {
                values.put("direccion_particular", misionero.isNull("direccion_particular") ? null : misionero.getString("direccion_particular"));
            }

            // Manejar estado_civil - puede ser null
            if (misionero.has("estado_civil")) {
                values.put("estado_civil", misionero.isNull("estado_civil") ? null : misionero.getString("estado_civil"));
            }

            // Manejar imagen - puede ser null
            if (misionero.has("imagen")) {
                values.put("imagen", misionero.isNull("imagen") ? null : misionero.getString("imagen"));
            }

            db.update("misioneros", values, "id = ?", new String[]{String.valueOf(misioneroId)});

            // Actualizar tabla misioneros_detalles
            ContentValues detallesValues = new ContentValues();

            // Manejar fecha_ingreso - puede ser null o estar vacío
            if (detalles.has("fecha_ingreso")) {
                detallesValues.put("fecha_ingreso", detalles.isNull("fecha_ingreso") ? null : detalles.getString("fecha_ingreso"));
            }

            // Manejar cargo - puede ser null
            if (detalles.has("cargo")) {
                detallesValues.put("cargo", detalles.isNull("cargo") ? null : detalles.getString("cargo"));
            }

            // Manejar observaciones - puede ser null
            if (detalles.has("observaciones")) {
                detallesValues.put("observaciones", detalles.isNull("observaciones") ? null : detalles.getString("observaciones"));
            }

            // Manejar datos_contacto - puede ser null
            if (detalles.has("datos_contacto")) {
                detallesValues.put("datos_contacto", detalles.isNull("datos_contacto") ? null : detalles.getString("datos_contacto"));
            }

            // Verificar si existe el registro de detalles
            Cursor cursor = db.rawQuery(
                    "SELECT id FROM misioneros_detalles WHERE misionero_id = ?",
                    new String[]{String.valueOf(misioneroId)}
            );

            // The existence check makes this an upsert: when no detail row exists yet, one is
            // inserted, with misionero_id added to the same values.
            if (cursor.moveToFirst()) {
                // Si existe, actualizar
                db.update("misioneros_detalles", detallesValues,
                        "misionero_id = ?",
                        new String[]{String.valueOf(misioneroId)});
            } else {
                // Si no existe, insertar (primera vez)
                detallesValues.put("misionero_id", misioneroId);
                db.insert("misioneros_detalles", null, detallesValues);
            }
            cursor.close();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Método para eliminar un misionero (soft delete)
    @JavascriptInterface
    public void deleteMisionero(int id) {
        // Soft-deletes a missionary and its detail rows by writing today's date as yyyy-MM-dd in
        // deleted_at, then logs the list of deleted missionaries.
        SQLiteDatabase db = this.db.getWritableDatabase();

        try {
            // Formato adecuado para la fecha
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String fechaEliminacion = sdf.format(new Date());

            Log.d("deleteMisionero", "=== INICIANDO ELIMINACIÓN DE MISIONERO ===");
            Log.d("deleteMisionero", "Misionero ID: " + id);
            Log.d("deleteMisionero", "Fecha eliminación: " + fechaEliminacion);

            // Usamos db.update directamente
            ContentValues values = new ContentValues();
            values.put("deleted_at", fechaEliminacion);

            int filasMisioneros = db.update("misioneros", values, "id = ?", new String[]{String.valueOf(id)});
            Log.d("deleteMisionero", "Filas actualizadas en misioneros: " + filasMisioneros);

            int filasDetalles = db.update("misioneros_detalles", values, "misionero_id = ?", new String[]{String.valueOf(id)});
            Log.d("deleteMisionero", "Filas actualizadas en detalles: " + filasDetalles);

            // Script adicional: Log de todos los misioneros eliminados
            mostrarMisionerosEliminadosEnLog();

        } catch (Exception e) {
            Log.e("deleteMisionero", "Error al eliminar misionero: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    // Método adicional para mostrar todos los misioneros eliminados en Log
    private void mostrarMisionerosEliminadosEnLog() {
        // Writes every soft-deleted missionary to the log, latest deleted_at first; it changes no
        // data.
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Consulta para obtener todos los misioneros eliminados
            String query = "SELECT id, nombre, deleted_at FROM misioneros WHERE deleted_at IS NOT NULL ORDER BY deleted_at DESC";
            cursor = db.rawQuery(query, null);

            Log.d("MISIONEROS_ELIMINADOS", "=== LISTA DE MISIONEROS ELIMINADOS ===");

            if (cursor != null && cursor.getCount() > 0) {
                int totalEliminados = cursor.getCount();
                Log.d("MISIONEROS_ELIMINADOS", "Total misioneros eliminados: " + totalEliminados);
                Log.d("MISIONEROS_ELIMINADOS", "----------------------------------");

                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String nombre = cursor.getString(cursor.getColumnIndex("nombre"));
                    String deletedAt = cursor.getString(cursor.getColumnIndex("deleted_at"));

                    Log.d("MISIONEROS_ELIMINADOS",
                            String.format(Locale.getDefault(), "ID: %d | Nombre: %s | Eliminado: %s",
                                    id, nombre, deletedAt));
                }

                Log.d("MISIONEROS_ELIMINADOS", "=== FIN DE LISTA ===");

            } else {
                Log.d("MISIONEROS_ELIMINADOS", "No hay misioneros eliminados");
            }

        } catch (Exception e) {
            Log.e("MISIONEROS_ELIMINADOS", "Error al obtener misioneros eliminados: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }
    @JavascriptInterface
    public String getMisioneroCompletoById(int id) {
        // The argument is compared with m.id, so it selects a mission, and the reply joins that
        // mission's fields to the missionary assigned to it. The result is "{}" when the mission
        // does not exist, is soft-deleted, or has no active assigned missionary.
        try {
            SQLiteDatabase db = this.db.getReadableDatabase();

            Cursor cursor = db.rawQuery(
                    "SELECT " +
                            "mi.id AS misionero_id, " +
                            "mi.nombre AS misionero_nombre, " +
                            "mi.fecha_nacimiento, " +
                            "mi.direccion_particular, " +
                            "mi.estado_civil, " +
                            "mi.imagen AS misionero_imagen, " +
                            "m.nombre AS mision_nombre, " +
                            "m.fecha_creada, " +
                            "m.iglesia_pertenece, " +
                            "m.distrito, " +
                            "m.visitantes_fieles, " +
                            "m.otros_visitantes, " +
                            "m.testimonio, " +
                            "m.agradecimientos " +
                            "FROM misioneros mi " +
                            "LEFT JOIN misiones m ON m.misionero_id = mi.id " +
                            "WHERE m.id = ? " +
                            "AND mi.deleted_at IS NULL " +
                            "AND (m.deleted_at IS NULL OR m.id IS NULL)",
                    new String[]{String.valueOf(id)}
            );

            JSONObject data = new JSONObject();

            if (cursor.moveToFirst()) {
                data.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("misionero_id")));
                data.put("nombre", cursor.getString(cursor.getColumnIndexOrThrow("misionero_nombre")));
                data.put("fecha_nacimiento",
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha_nacimiento")));
                data.put("direccion_particular",
                        cursor.getString(cursor.getColumnIndexOrThrow("direccion_particular")));
                data.put("estado_civil",
                        cursor.getString(cursor.getColumnIndexOrThrow("estado_civil")));
                data.put("imagen",
                        cursor.getString(cursor.getColumnIndexOrThrow("misionero_imagen")));

                // Datos completos de la misión
                data.put("mision_nombre", cursor.getString(cursor.getColumnIndexOrThrow("mision_nombre")));
                data.put("fecha_creada", cursor.getString(cursor.getColumnIndexOrThrow("fecha_creada")));
                data.put("iglesia_pertenece", cursor.getString(cursor.getColumnIndexOrThrow("iglesia_pertenece")));
                data.put("distrito", cursor.getString(cursor.getColumnIndexOrThrow("distrito")));
                data.put("visitantes_fieles", cursor.getInt(cursor.getColumnIndexOrThrow("visitantes_fieles")));
                data.put("otros_visitantes", cursor.getInt(cursor.getColumnIndexOrThrow("otros_visitantes")));
                data.put("testimonio", cursor.getString(cursor.getColumnIndexOrThrow("testimonio")));
                data.put("agradecimientos", cursor.getString(cursor.getColumnIndexOrThrow("agradecimientos")));
            }

            cursor.close();
            return data.toString();

        } catch (Exception e) {
            Log.e("getMisioneroCompletoById", "Error", e);
            return "{}";
        }
    }

    @JavascriptInterface
    public String getAllMisionerosDeleted() {
        // Lists missionaries whose deleted_at is set and not 0, with id, nombre and deleted_at;
        // the cursor is closed in finally.
        JSONArray misionerosArray = new JSONArray();
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = null;

        try {
            // Consulta para obtener misioneros con deleted_at que no sea null
            String query = "SELECT * FROM misioneros WHERE deleted_at IS NOT NULL AND deleted_at != 0";
            cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject misionero = new JSONObject();

                    // Datos básicos del misionero eliminado
                    misionero.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                    misionero.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                    misionero.put("deleted_at", cursor.getString(cursor.getColumnIndex("deleted_at")));

                    misionerosArray.put(misionero);

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.e("DatabaseHelper", "Error al obtener misioneros eliminados: " + e.getMessage());
            return "[]";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            this.db.close();
        }
        Log.d("getAllMisionerosDeleted: ",misionerosArray.toString());

        return misionerosArray.toString();
    }
    @JavascriptInterface
    public boolean eliminarMisioneroDefinitiva(int misioneroId) {
        // Permanently deletes a missionary only when no active mission has it assigned. Otherwise
        // it shows a dialog listing those missions and returns false; a successful delete returns
        // true without a dialog.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Handler handler = new Handler(Looper.getMainLooper());

        try {
            db = this.db.getWritableDatabase();

            String checkQuery = "SELECT COUNT(*) as count FROM misiones WHERE misionero_id = ? AND deleted_at IS NULL";
            cursor = db.rawQuery(checkQuery, new String[]{String.valueOf(misioneroId)});

            int misionesAsignadas = 0;
            if (cursor != null && cursor.moveToFirst()) {
                // The count is read through its alias "count" with getColumnIndex.
                misionesAsignadas = cursor.getInt(cursor.getColumnIndex("count"));
            }

            if (cursor != null) {
                cursor.close();
            }

            if (misionesAsignadas > 0) {
                // Obtener información de las misiones asignadas
                String misionesQuery = "SELECT id, nombre FROM misiones WHERE misionero_id = ? AND deleted_at IS NULL";
                // The message gets one line per mission, such as "- Misión ID: 7 - Nombre: Norte".
                cursor = db.rawQuery(misionesQuery, new String[]{String.valueOf(misioneroId)});

                StringBuilder misionesInfo = new StringBuilder();
                while (cursor != null && cursor.moveToNext()) {
                    int misionId = cursor.getInt(cursor.getColumnIndex("id"));
                    String misionNombre = cursor.getString(cursor.getColumnIndex("nombre"));
                    misionesInfo.append("- Misión ID: ").append(misionId)
                            .append(" - Nombre: ").append(misionNombre).append("\n");
                }

                String errorMessage = "No se puede eliminar el misionero porque está asignado a "
                        + misionesAsignadas + " misión(es) activa(s):\n"
                        + misionesInfo.toString()
                        + "\nDebe asignar otro misionero a estas misiones primero.";

                handler.post(() -> {
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(errorMessage.replace("'", "\\'"))
                            .setPositiveButton("OK", null)
                            .show();
                });

                return false;
            }

            // Eliminar el misionero si no está asignado a misiones activas
            int rowsDeleted = db.delete("misioneros", "id = ?", new String[]{String.valueOf(misioneroId)});

            // rowsDeleted is 0 when no missionary has that id, and the call then returns false.
            if (rowsDeleted > 0) {
                // Misionero eliminado correctamente - NO mostrar mensaje
                Log.i("EliminarMisionero", "Misionero eliminado definitivamente. ID: " + misioneroId);
                return true;
            } else {
                Log.e("EliminarMisionero", "No se pudo eliminar el misionero. ID: " + misioneroId);
                return false;
            }

        } catch (Exception e) {
            Log.e("EliminarMisionero", "Error al eliminar misionero: " + e.getMessage());
            e.printStackTrace();

            String errorMsg = "Error al eliminar el misionero: " + e.getMessage();
            handler.post(() -> {
                new AlertDialog.Builder(context)
                        .setTitle("Error")
                        .setMessage(errorMsg.replace("'", "\\'"))
                        .setPositiveButton("OK", null)
                        .show();
            });
            return false;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
    /**
     * Clears deleted_at on the missionary and its detail rows; the result only reports whether the
     * missionary row matched, so a missionary without details still restores as true.
     */
    @JavascriptInterface
    public boolean restaurarMisionero(int misioneroId) {
        SQLiteDatabase db = null;

        try {
            db = this.db.getWritableDatabase();

            // Restaurar el misionero (quitar deleted_at)
            ContentValues values = new ContentValues();
            values.putNull("deleted_at");

            int rowsUpdated = db.update("misioneros", values, "id = ?",
                    new String[]{String.valueOf(misioneroId)});

            // También restaurar detalles si es necesario
            db.update("misioneros_detalles", values, "misionero_id = ?",
                    new String[]{String.valueOf(misioneroId)});

            if (rowsUpdated > 0) {
                Log.i("RestaurarMisionero", "Misionero restaurado. ID: " + misioneroId);
                return true;
            } else {
                Log.e("RestaurarMisionero", "No se pudo restaurar el misionero. ID: " + misioneroId);
                return false;
            }

        } catch (Exception e) {
            Log.e("RestaurarMisionero", "Error al restaurar misionero: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Prints a missionary sheet from HTML: on the main thread it makes sure the logo file exists,
     * loads the HTML into a new WebView, and starts the print job from onPageFinished.
     */
    @JavascriptInterface
    public void generarPDFFichaMisionero(String html) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Copiar logo desde assets a files/img si no existe
                copiarLogoSiNoExiste();

                WebView webView = new WebView(context);

                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(false);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        crearPDFDesdeWebView(view);
                    }
                });

                String baseUrl = "file:///data/data/" + context.getPackageName() + "/files/";
                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

            } catch (Exception e) {
                Log.e("generarPDF", "Error cargando HTML", e);
            }
        });
    }

    /**
     * Copies the logo from assets into files/img once; when the file already exists it returns
     * early, so later calls only do the checks. The loop copies in 1024-byte chunks until read
     * stops returning data.
     */
    private void copiarLogoSiNoExiste() {
        try {
            File imgDir = new File(context.getFilesDir(), "img");
            if (!imgDir.exists()) {
                imgDir.mkdirs();
            }

            File logoFile = new File(imgDir, "logometodista.png");

            if (logoFile.exists()) {
                return;
            }

            // Copiar desde assets
            InputStream is = context.getAssets().open("img/logometodista.png");

            FileOutputStream fos = new FileOutputStream(logoFile);

            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.close();
            is.close();

            Log.d("PDF", "Logo copiado correctamente a files/img");

        } catch (Exception e) {
            Log.e("PDF", "Error copiando logo", e);
        }
    }

    /**
     * Same print setup as crearPDF, under the job name Ficha_Misionero and with its own catch; the
     * print UI decides where the PDF goes.
     */
    private void crearPDFDesdeWebView(WebView webView) {
        try {
            PrintManager printManager =
                    (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

            String jobName = "Ficha_Misionero";

            PrintDocumentAdapter adapter =
                    webView.createPrintDocumentAdapter(jobName);

            PrintAttributes attributes =
                    new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .setResolution(
                                    new PrintAttributes.Resolution(
                                            "pdf",
                                            "pdf",
                                            300,
                                            300))
                            .setMinMargins(
                                    PrintAttributes.Margins.NO_MARGINS)
                            .build();

            printManager.print(jobName, adapter, attributes);

            Log.i("PDF", "Solicitud de generación de PDF enviada");

        } catch (Exception e) {
            Log.e("crearPDF", "Error generando PDF", e);
        }
    }




    /**
     * Reads the single settings row with id 1 and returns its fields, or "{}" when that row does
     * not exist or a read fails.
     */
    @JavascriptInterface
    public String getAjustes() {
        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM ajustes WHERE id = 1", null);

            if (cursor != null && cursor.moveToFirst()) {
                JSONObject ajuste = new JSONObject();
                ajuste.put("id", cursor.getInt(cursor.getColumnIndex("id")));
                ajuste.put("nombreUsuario", cursor.getString(cursor.getColumnIndex("nombreUsuario")));
                ajuste.put("nombreIglesia", cursor.getString(cursor.getColumnIndex("nombreIglesia")));
                ajuste.put("distrito", cursor.getString(cursor.getColumnIndex("distrito")));
                ajuste.put("lat", cursor.getString(cursor.getColumnIndex("lat")));
                ajuste.put("lon", cursor.getString(cursor.getColumnIndex("lon")));
                Log.d("getAjustes: ",ajuste.toString());
                return ajuste.toString();
            } else {
                return "{}";
            }

        } catch (Exception e) {
            Log.e("getAjustes", "Error: " + e.getMessage());
            return "{}";
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }
    /**
     * Overwrites the fields of settings row 1; returns false when that row is missing, because
     * update inserts nothing.
     */
    @JavascriptInterface
    public boolean updateAjustes(String nombreUsuario, String nombreIglesia,
                                 String distrito, String lat, String lon) {
        SQLiteDatabase db = this.db.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("nombreUsuario", nombreUsuario);
            values.put("nombreIglesia", nombreIglesia);
            values.put("distrito", distrito);
            values.put("lat", lat);
            values.put("lon", lon);

            int rows = db.update("ajustes", values, "id = 1", null);
            return rows > 0;

        } catch (Exception e) {
            Log.e("updateAjustes", "Error: " + e.getMessage());
            return false;
        } finally {
            db.close();
        }
    }

    /**
     * Plays a vibration for the requested milliseconds. With amplitude control and 50 ms or less
     * it uses predefined effects: click up to 10, tick up to 20, double click up to 35, otherwise
     * a one-shot. If that throws, the device lacks amplitude control, or the time exceeds 50 ms, a
     * one-shot with a length-based amplitude plays instead.
     */
    @JavascriptInterface
    public void vibrar(int milisegundos) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null && vibrator.hasVibrator()) {
            boolean tieneHapticoAvanzado = vibrator.hasAmplitudeControl();

            if (tieneHapticoAvanzado && milisegundos <= 50) {
                try {
                    VibrationEffect efecto;

                    if (milisegundos <= 10) {
                        efecto = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
                    } else if (milisegundos <= 20) {
                        efecto = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
                    } else if (milisegundos <= 35) {
                        efecto = VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK);
                    } else {
                        // Math.min picks the smaller of 128 and the platform's default-amplitude
                        // constant.
                        int amplitud = Math.min(128, VibrationEffect.DEFAULT_AMPLITUDE);
                        efecto = VibrationEffect.createOneShot(milisegundos, amplitud);
                    }

                    vibrator.vibrate(efecto);
                    return;
                } catch (Exception e) {
                    Log.e("Vibration", "Error con efecto háptico: " + e.getMessage());
                }
            }

            int amplitud;
            // Under 30 ms uses 80, under 100 ms uses 150, and longer requests the default
            // amplitude; a 40 ms request on a device without amplitude control gets 150.
            if (milisegundos < 30) {
                amplitud = 80;
            } else if (milisegundos < 100) {
                amplitud = 150;
            } else {
                amplitud = VibrationEffect.DEFAULT_AMPLITUDE;
            }

            VibrationEffect efecto = VibrationEffect.createOneShot(milisegundos, amplitud);
            vibrator.vibrate(efecto);
        }
    }

    //Ventana inicio
    @JavascriptInterface
    public String getMonthlyEvents() throws JSONException {
        // Returns this month's and last month's events as two arrays, with data sent as the raw
        // stored JSON text, not parsed. JSONException is declared rather than caught.
        SQLiteDatabase database = db.getReadableDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Calcular inicio y fin del mes actual
        Calendar cal = Calendar.getInstance();
        // Setting day 1 before reading the maximum keeps the month fixed; the end of the range is
        // that month's last day from getActualMaximum.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String thisMonthStart = sdf.format(cal.getTime());

        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String thisMonthEnd = sdf.format(cal.getTime());

        // Calcular inicio y fin del mes anterior
        cal.add(Calendar.MONTH, -1);
        // One month is subtracted while the calendar sits on the last day of this month; Calendar
        // clamps the day to the shorter month when needed, and day 1 is then set, so the range
        // covers the whole previous month, December of the prior year when run in January.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        String lastMonthStart = sdf.format(cal.getTime());

        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String lastMonthEnd = sdf.format(cal.getTime());

        JSONArray thisMonth = new JSONArray();
        JSONArray lastMonth = new JSONArray();

        // Eventos este mes
        Cursor thisMonthCursor = database.rawQuery(
                "SELECT * FROM events WHERE date BETWEEN ? AND ?",
                new String[]{thisMonthStart, thisMonthEnd}
        );
        // BETWEEN compares text and includes both ends, so dates on the last day are included,
        // provided they are stored as yyyy-MM-dd with nothing after the day.
        while (thisMonthCursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            obj.put("id", thisMonthCursor.getInt(thisMonthCursor.getColumnIndex("id")));
            obj.put("date", thisMonthCursor.getString(thisMonthCursor.getColumnIndex("date")));
            obj.put("type", thisMonthCursor.getString(thisMonthCursor.getColumnIndex("event_type")));
            obj.put("data", thisMonthCursor.getString(thisMonthCursor.getColumnIndex("data_json")));
            obj.put("total", thisMonthCursor.getInt(thisMonthCursor.getColumnIndex("total")));
            thisMonth.put(obj);
        }
        thisMonthCursor.close();

        // Eventos mes anterior
        Cursor lastMonthCursor = database.rawQuery(
                "SELECT * FROM events WHERE date BETWEEN ? AND ?",
                new String[]{lastMonthStart, lastMonthEnd}
        );
        while (lastMonthCursor.moveToNext()) {
            JSONObject obj = new JSONObject();
            obj.put("id", lastMonthCursor.getInt(lastMonthCursor.getColumnIndex("id")));
            obj.put("date", lastMonthCursor.getString(lastMonthCursor.getColumnIndex("date")));
            obj.put("type", lastMonthCursor.getString(lastMonthCursor.getColumnIndex("event_type")));
            obj.put("data", lastMonthCursor.getString(lastMonthCursor.getColumnIndex("data_json")));
            obj.put("total", lastMonthCursor.getInt(lastMonthCursor.getColumnIndex("total")));
            lastMonth.put(obj);
        }
        lastMonthCursor.close();

        JSONObject result = new JSONObject();
        result.put("thisMonth", thisMonth);
        result.put("lastMonth", lastMonth);
        Log.d("meses",thisMonthStart+" - "+thisMonthEnd+" | "+lastMonthStart+" - "+lastMonthEnd);
        Log.d("getMonthlyEvents", result.toString());

        return result.toString();
    }
}
