/*
 * Hosts the app's page in a WebView with JavaScript on and exposes two objects to its scripts, one
 * under "Android" and one under "Miembros". Each object is built with this activity and the
 * WebView. The four public picker methods all go through pickImage, which opens a chooser for any
 * image with a request code from 1 to 4. onActivityResult turns that code back into a storage
 * folder and an origin label, copies the image there, and calls the page's imagenSeleccionada with
 * the copy's absolute path.
 */
package com.ralvovia.metodista;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The app's only screen: a WebView showing the page, with the two bridges that do all the work,
 * and the four image pickers that the bridges open.
 */
public class MainActivity extends Activity {

    /**
     * onActivityResult indexes its folder and origin arrays with code minus one, so these codes
     * must stay 1 to 4 in this order. A new picker needs a new code and a new entry in both
     * arrays.
     */
    static final int PICK_MISION = 1;
    static final int PICK_MISION_CAMBIO = 2;
    static final int PICK_MISIONERO = 3;
    static final int PICK_MIEMBRO = 4;

    /**
     * Set once in onCreate, and used again in onActivityResult to send the copied path back to the
     * page.
     */
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.webView);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        // Both objects are registered before loadUrl, so the page's scripts can find them under
        // the names Android and Miembros as soon as it loads.
        web.addJavascriptInterface(new JSBridge(this, web), "Android");
        web.addJavascriptInterface(new MiembroOperations(this, web), "Miembros");
        web.loadUrl("file:///android_asset/index.html");
    }

    // Nueva misión
    public void openImagePicker() {
        pickImage(PICK_MISION);
    }

    // Cambiar la imagen de una misión
    public void openImagePickerMisionCambio() {
        pickImage(PICK_MISION_CAMBIO);
    }

    public void openImagePickerMisionero() {
        pickImage(PICK_MISIONERO);
    }

    public void openImagePickerMiembro() {
        pickImage(PICK_MIEMBRO);
    }

    /**
     * The request code is the only link between a picker and its result. It travels through the
     * chooser and comes back unchanged to onActivityResult.
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Seleccionar imagen"), requestCode);
    }

    /**
     * Copies the chosen image into the files folder of its kind (the folders that
     * clearImageCache empties) and hands its path to the page's imagenSeleccionada(ruta, origen).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, empty results and codes outside 1 to 4 return early, which keeps the
        // array lookups below in range.
        if (resultCode != RESULT_OK || data == null || data.getData() == null
                || requestCode < PICK_MISION || requestCode > PICK_MIEMBRO) {
            return;
        }
        // Worked example: PICK_MISIONERO (3) gives index 2, so the folder is misioneros and the
        // origin is misionero. Both mission codes share the misiones folder, and only their origin
        // tells them apart.
        String[] carpetas = {"misiones", "misiones", "misioneros", "miembros"};
        String[] origenes = {"mision", "mision_cambio", "misionero", "miembro"};
        File carpeta = new File(getFilesDir(), carpetas[requestCode - 1]);
        // The result of mkdirs is not checked. If the folder already exists, nothing changes.
        carpeta.mkdirs();
        // The file is named after the current time in milliseconds and gets a .jpg ending whatever
        // format was picked.
        File destino = new File(carpeta, System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             FileOutputStream out = new FileOutputStream(destino)) {
            byte[] buffer = new byte[8192];
            int length;
            // The image is copied in 8 KB chunks until read returns no more bytes. Both streams
            // are closed by the try-with-resources.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error copiando imagen", e);
            // On any failure the error is logged and the page is not called.
            return;
        }
        // The call has no result callback, so the page only learns of a pick through this call.
        web.evaluateJavascript("imagenSeleccionada('" + destino.getAbsolutePath() + "', '"
                + origenes[requestCode - 1] + "')", null);
    }
}
