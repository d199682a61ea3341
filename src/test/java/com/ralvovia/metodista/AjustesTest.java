/*
 * Checks the settings row and the storage figures through the Android bridge that BridgeTestBase
 * takes from a started MainActivity.
 */
package com.ralvovia.metodista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** The church's settings and the app's storage. */
public class AjustesTest extends BridgeTestBase {

    @Test
    public void settingsRowIsReadAndUpdated() throws Exception {
        // A fresh start already has a settings row with id 1 and no church name.
        JSONObject ajustes = new JSONObject(bridge.getAjustes());
        assertEquals(1, ajustes.getInt("id"));
        assertFalse(ajustes.has("nombreIglesia"));
        // The arguments go user name, church name, a place, then two coordinates. Of those, only
        // the last is read back, as lon.
        assertTrue(bridge.updateAjustes("Rosa", "Iglesia Central", "Lima", "-12.05", "-77.04"));
        ajustes = new JSONObject(bridge.getAjustes());
        assertEquals("Iglesia Central", ajustes.getString("nombreIglesia"));
        assertEquals("Rosa", ajustes.getString("nombreUsuario"));
        assertEquals("-77.04", ajustes.getString("lon"));
    }

    @Test
    public void storageUsageCountsFilesAndClearingImagesKeepsTheRest() throws Exception {
        // The test files are 1 MB under filesDir/miembros with an upper-case .JPG ending, 0.5 MB
        // two folders deep under cacheDir/thumbnails, and 100 bytes of text. The text file adds
        // only about 0.0001 MB. The exact 1.5 therefore means that used either rounds or leaves
        // non-image files out.
        File foto = archivo(new File(activity.getFilesDir(), "miembros/ana.JPG"), 1024 * 1024);
        File miniatura = archivo(new File(activity.getCacheDir(), "thumbnails/a/b.webp"), 512 * 1024);
        File notas = archivo(new File(activity.getFilesDir(), "misiones/notas.txt"), 100);
        assertEquals(1.5, new JSONObject(bridge.getStorageUsage()).getDouble("used"), 0);

        // Clearing must delete both images and report the same 1.5 MB. It must keep the text file,
        // and leave misioneros as a folder even though this test never made it.
        JSONObject limpieza = new JSONObject(bridge.clearImageCache());
        assertTrue(limpieza.getBoolean("success"));
        assertEquals(1.5, limpieza.getDouble("deletedMB"), 0);
        assertFalse(foto.exists());
        assertFalse(miniatura.exists());
        assertTrue(notas.exists());
        assertTrue(new File(activity.getFilesDir(), "misioneros").isDirectory());
        // Usage drops to zero while the text file is still there, which fits the same rounding or
        // image-only count.
        assertEquals(0.0, new JSONObject(bridge.getStorageUsage()).getDouble("used"), 0);
    }

    /**
     * Makes the parent folders, then writes the given number of zero bytes so each file's size is
     * exact.
     */
    private static File archivo(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }
}
