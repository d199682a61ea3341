/*
 * Checks what MainActivity sets up at start, and one image picker end to end. The Miembros bridge
 * opens the chooser, a result is fed back with a content stream registered on the resolver shadow,
 * and then the copied file and the call made on the page are checked.
 */
package com.ralvovia.metodista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The start, and the image pickers (the member's one tried through its bridge). */
public class MainActivityTest extends BridgeTestBase {

    @Test
    public void startLoadsPageAndRegistersBothBridges() throws Exception {
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Saving through the Android bridge and inserting through Miembros both succeed, which
        // shows each name is bound to its own object.
        guardarEvento("2024-05-05", "culto", 0, 3);
        ShadowLooper.idleMainLooper();
        JSONArray eventos = new JSONArray(bridge.getAllEvents(2024));
        assertEquals(1, eventos.length());
        assertEquals("culto", eventos.getJSONObject(0).getString("tipo"));

        assertTrue(miembros.insertMiembro("{\"nombre\":\"Ana\"}"));
        assertEquals("Ana", new JSONArray(miembros.getMiembros()).getJSONObject(0).getString("nombre"));
    }

    @Test
    public void memberPickerCopiesChosenImageAndTellsThePage() throws Exception {
        // The looper is idled before reading the started intent, in case the bridge hands the
        // start to the main thread.
        miembros.selectMiembroImage();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        byte[] bytes = {1, 2, 3, 4, 5};
        Uri uri = Uri.parse("content://fotos/ana");
        // Registering the bytes for a made-up content URI makes openInputStream return them during
        // the result.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // receiveResult answers with the chooser's own request code. The copy landing in miembros
        // with origin 'miembro' shows the member code was used.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));

        // Exactly one file must exist, holding the five given bytes under a timestamp name.
        File[] copias = new File(activity.getFilesDir(), "miembros").listFiles();
        assertEquals(1, copias.length);
        assertArrayEquals(bytes, Files.readAllBytes(copias[0].toPath()));
        String js = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        assertEquals("imagenSeleccionada('" + copias[0].getAbsolutePath() + "', 'miembro')", js);
    }
}
