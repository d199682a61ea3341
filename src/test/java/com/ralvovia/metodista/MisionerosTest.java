/*
 * Tests missionaries through the Android bridge: creating each one with a second JSON of post
 * details, editing both parts, the select list, the sheet joined with a mission, soft deletion
 * with restore, and permanent deletion, which is refused while a mission still points at the
 * missionary. Ids are ints here. idDe scans getMisioneros by exact name and gives -1 when no
 * listed missionary matches, so it also shows whether someone has left the list.
 */
package com.ralvovia.metodista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Missionaries. */
public class MisionerosTest extends BridgeTestBase {

    private int idDe(String nombre) throws Exception {
        JSONArray lista = new JSONArray(bridge.getMisioneros());
        for (int i = 0; i < lista.length(); i++) {
            if (lista.getJSONObject(i).getString("nombre").equals(nombre)) {
                return lista.getJSONObject(i).getInt("id");
            }
        }
        return -1;
    }

    @Test
    public void missionariesAreCreatedWithTheirCargoEditedAndListed() throws Exception {
        // The first JSON holds the person and the second the post. The third insert has no name,
        // and the count of 2 below shows it is not listed.
        bridge.insertMisionero("{\"nombre\":\"Pedro\",\"estado_civil\":\"casado\"}",
                "{\"fecha_ingreso\":\"2020-01-01\",\"cargo\":\"Pastor\",\"observaciones\":\"activo\"}");
        bridge.insertMisionero("{\"nombre\":\"Ana\"}", "{}");
        bridge.insertMisionero("{\"estado_civil\":\"soltero\"}", "{\"cargo\":\"Laico\"}");
        int pedro = idDe("Pedro");
        int ana = idDe("Ana");
        assertEquals(2, new JSONArray(bridge.getMisioneros()).length());

        JSONObject detalles = new JSONObject(bridge.getMisioneroDetalles(pedro));
        assertEquals("Pastor", detalles.getString("cargo"));
        assertEquals("2020-01-01", detalles.getString("fecha_ingreso"));
        // The select list starts with an entry of id 0, then the ids in name order: Ana before
        // Pedro.
        assertEquals(Arrays.asList(0, ana, pedro), valores(bridge.getMisionerosParaSelect(), "id"));
        assertEquals("Pedro", bridge.getNombreMisionero(pedro));
        // Id 0 gives the same placeholder as a missionary that is missing or deleted.
        assertEquals("Sin misionero asignado", bridge.getNombreMisionero(0));

        // A null estado_civil is read back as an empty string. Only cargo changes in the details,
        // while fecha_ingreso is kept.
        bridge.updateMisionero("{\"id\":" + pedro + ",\"nombre\":\"Pedro Gil\",\"estado_civil\":null}",
                "{\"cargo\":\"Diácono\"}");
        // Pedro Gil is the first entry although Ana sorts before him by name; Pedro was inserted
        // first.
        JSONObject editado = new JSONArray(bridge.getMisioneros()).getJSONObject(0);
        assertEquals("Pedro Gil", editado.getString("nombre"));
        assertEquals("", editado.getString("estado_civil"));
        detalles = new JSONObject(bridge.getMisioneroDetalles(pedro));
        assertEquals("Diácono", detalles.getString("cargo"));
        assertEquals("2020-01-01", detalles.getString("fecha_ingreso"));

        bridge.saveMission("{\"nombre\":\"Norte\",\"misionero_id\":" + pedro + ",\"distrito\":\"Lima\"}");
        int norte = (Integer) valores(bridge.getAllMisiones(""), "id").get(0);
        // This lookup takes the mission's id, not the missionary's. It joins the missionary with
        // the mission's name and district, and an unknown mission id gives an empty object.
        JSONObject ficha = new JSONObject(bridge.getMisioneroCompletoById(norte));
        assertEquals("Pedro Gil", ficha.getString("nombre"));
        assertEquals("Norte", ficha.getString("mision_nombre"));
        assertEquals("Lima", ficha.getString("distrito"));
        assertEquals("{}", bridge.getMisioneroCompletoById(norte + 1));
    }

    @Test
    public void deletedMissionariesAreRestoredAndDeletedForGoodOnlyWithoutActiveMissions() throws Exception {
        bridge.insertMisionero("{\"nombre\":\"Pedro\"}", "{\"cargo\":\"Pastor\"}");
        bridge.insertMisionero("{\"nombre\":\"Ana\"}", "{\"cargo\":\"Laica\"}");
        int pedro = idDe("Pedro");
        int ana = idDe("Ana");

        // Deletion is soft. Ana leaves the main list, the name lookup and the details, and shows
        // up in the deleted list.
        bridge.deleteMisionero(ana);
        assertEquals(Collections.singletonList("Pedro"), valores(bridge.getMisioneros(), "nombre"));
        assertEquals(Collections.singletonList("Ana"), valores(bridge.getAllMisionerosDeleted(), "nombre"));
        assertEquals("Sin misionero asignado", bridge.getNombreMisionero(ana));
        assertEquals("{}", bridge.getMisioneroDetalles(ana));

        assertTrue(bridge.restaurarMisionero(ana));
        assertFalse(bridge.restaurarMisionero(999));
        // Her post details survive the deletion and come back with the restore.
        assertEquals("Laica", new JSONObject(bridge.getMisioneroDetalles(ana)).getString("cargo"));
        assertEquals(0, new JSONArray(bridge.getAllMisionerosDeleted()).length());

        bridge.saveMission("{\"nombre\":\"Norte\",\"misionero_id\":" + pedro + "}");
        int norte = (Integer) valores(bridge.getAllMisiones(""), "id").get(0);
        // Norte still names Pedro, so permanent deletion returns false. It shows a dialog that
        // lists the blocking missions, and Pedro is left in place.
        assertFalse(bridge.eliminarMisioneroDefinitiva(pedro));
        assertTrue(mensajeDelDialogo().contains("Nombre: Norte"));
        assertEquals(pedro, idDe("Pedro"));

        // Once Norte is soft-deleted it no longer blocks. A second attempt returns false because
        // Pedro is already gone.
        bridge.deleteMission(norte);
        assertTrue(bridge.eliminarMisioneroDefinitiva(pedro));
        assertEquals(-1, idDe("Pedro"));
        assertFalse(bridge.eliminarMisioneroDefinitiva(pedro));
    }
}
