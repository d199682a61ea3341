package com.ralvovia.metodista;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and takes the two bridges that it registers on its WebView, as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected MainActivity activity;
    protected JSBridge bridge;
    protected MiembroOperations miembros;

    @Before
    public void startApp() {
        // setup() runs onCreate, so both bridges are registered before any test uses them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        // These are the same instances the page calls, taken by the names MainActivity registers.
        bridge = (JSBridge) web.getJavascriptInterface("Android");
        miembros = (MiembroOperations) web.getJavascriptInterface("Miembros");
    }

    /** Saves a worship event as the page does: the counts nested under "datos" in JSON text. */
    protected void guardarEvento(String fecha, String tipo, int ninos, int adultos) throws JSONException {
        // The outer "datos" is sent as JSON text, not a nested object. Its total is the sum, for
        // example 10 + 90 = 100.
        JSONObject datos = new JSONObject().put("datos", new JSONObject().put("Niños", ninos).put("Adultos", adultos));
        bridge.saveEvent(new JSONObject().put("fecha", fecha).put("tipo", tipo)
                .put("total", ninos + adultos).put("datos", datos.toString()).toString());
    }

    /** "yyyy-MM" of today, or of a month before it. */
    protected static String mes(int mesesAtras) {
        // "2024-03-15" gives "2024-03". minusMonths clamps the day, so going back always lands in
        // the previous calendar month.
        return LocalDate.now().minusMonths(mesesAtras).toString().substring(0, 7);
    }

    /** The values of one key in each object of a JSON array, in order. */
    protected static List<Object> valores(String jsonArray, String clave) throws JSONException {
        JSONArray arr = new JSONArray(jsonArray);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.getJSONObject(i).get(clave));
        }
        return out;
    }

    /** Runs the main looper, waiting for a dialog posted from another thread, and returns the latest dialog's message. */
    protected static String mensajeDelDialogo() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // This waits at most 400 × 25 ms = 10 s for the bridge's background work to post its
        // dialog.
        for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The result is null when no dialog appeared in time. If dialogs from earlier calls exist,
        // it returns the latest one.
        return dialogo == null ? null : shadowOf(dialogo).getMessage().toString();
    }
}
