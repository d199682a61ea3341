/*
 * Exercises the Miembros bridge: adding members from JSON, editing, listing, reading one, the
 * pastors list, the ways a member leaves the active list and comes back, and the counts by state
 * and gender. Ids travel as text in this bridge. The idDe helper finds a member's id by name among
 * the active members from getMiembros and returns it as a string. Counts also come back as
 * strings, such as "7".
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

/** Church members. */
public class MiembrosTest extends BridgeTestBase {

    /**
     * Returns null when no active member has this exact name.
     */
    private String idDe(String nombre) throws Exception {
        JSONArray lista = new JSONArray(miembros.getMiembros());
        for (int i = 0; i < lista.length(); i++) {
            if (lista.getJSONObject(i).getString("nombre").equals(nombre)) {
                return String.valueOf(lista.getJSONObject(i).getInt("id"));
            }
        }
        return null;
    }

    /**
     * Inserts members with only a name, and fails the test if any insert returns false.
     */
    private void agregar(String... nombres) {
        for (String nombre : nombres) {
            assertTrue(miembros.insertMiembro("{\"nombre\":\"" + nombre + "\"}"));
        }
    }

    @Test
    public void membersAreAddedEditedListedAndOpened() throws Exception {
        assertTrue(miembros.insertMiembro("{\"nombre\":\"Luis\",\"genero\":\"M\",\"pastor_recibe\":\"Juan Perez\"}"));
        assertTrue(miembros.insertMiembro("{\"nombre\":\"Ana\",\"pastor_recibe\":\"juan perez \",\"pastor_traslada\":\"Marta\"}"));
        assertTrue(miembros.insertMiembro("{\"nombre\":\"Eva\",\"pastor_recibe\":\"7\"}"));
        // Members are listed by name. Ana was sent without a gender and comes back as F, so a
        // missing gender is stored as F.
        assertEquals(Arrays.asList("Ana", "Eva", "Luis"), valores(miembros.getMiembros(), "nombre"));
        assertEquals("F", new JSONArray(miembros.getMiembros()).getJSONObject(0).getString("genero"));
        // Pastors are gathered from both pastor_recibe and pastor_traslada. "juan perez " is
        // folded into the first spelling "Juan Perez", and the value "7" is not listed.
        assertEquals(Arrays.asList("Juan Perez", "Marta"), valores(miembros.getPastores(), "nombre"));

        String luis = idDe("Luis");
        // Updates need the id inside the JSON, and they carry activo as text.
        assertTrue(miembros.updateMiembro("{\"id\":" + luis + ",\"nombre\":\"Luis Gil\",\"genero\":\"M\",\"activo\":\"1\",\"telefono\":\"999\"}"));
        JSONObject miembro = new JSONObject(miembros.getMiembroById(luis));
        assertEquals("Luis Gil", miembro.getString("nombre"));
        assertEquals("999", miembro.getString("telefono"));
        // Without an id the update returns false and the list stays as it was.
        assertFalse(miembros.updateMiembro("{\"nombre\":\"Sin id\",\"activo\":\"1\"}"));
        assertEquals(Arrays.asList("Ana", "Eva", "Luis Gil"), valores(miembros.getMiembros(), "nombre"));
        // An unknown id gives an empty object rather than an error.
        assertEquals("{}", miembros.getMiembroById("999"));
    }

    @Test
    public void membersLeaveByTransferDeleteOrInactivityAndAreRestored() throws Exception {
        // Seven members are added. Six of them then leave by different routes: transfer, delete,
        // removal with a date, an update to inactive, and removal by a list.
        agregar("Ana", "Beto", "Ciro", "Dora", "Eva", "Fina", "Gil");
        String ana = idDe("Ana");
        assertTrue(miembros.trasladarMiembro("{\"id\":" + ana + ",\"fecha_traslado\":\"2024-05-01\",\"pastor_traslada\":\"Marta\"}"));
        assertTrue(miembros.deleteMiembro(idDe("Beto")));
        assertTrue(miembros.eliminarMiembro(idDe("Ciro"), "2024-06-01"));
        assertTrue(miembros.updateMiembro("{\"id\":" + idDe("Dora") + ",\"nombre\":\"Dora\",\"activo\":\"0\"}"));
        // A list holding one unknown id still returns true, because other ids matched. A list of
        // only unknown ids, or an empty list, returns false.
        assertTrue(miembros.eliminarMiembrosLista("[" + idDe("Eva") + "," + idDe("Fina") + ",999]", "2024-07-01"));
        assertFalse(miembros.eliminarMiembrosLista("[999]", "2024-07-01"));
        assertFalse(miembros.eliminarMiembrosLista("[]", "2024-07-01"));
        assertFalse(miembros.deleteMiembro("999"));

        assertEquals(Collections.singletonList("Gil"), valores(miembros.getMiembros(), "nombre"));
        JSONArray inactivos = new JSONArray(miembros.getMiembrosInactivos());
        // All six who left show up as inactive, in name order, which here is also the order they
        // were added. The transfer date is kept, and list removal stores its date under deleted.
        assertEquals(Arrays.asList("Ana", "Beto", "Ciro", "Dora", "Eva", "Fina"), valores(inactivos.toString(), "nombre"));
        assertEquals("2024-05-01", inactivos.getJSONObject(0).getString("fecha_traslado"));
        assertEquals("2024-07-01", inactivos.getJSONObject(5).getString("deleted"));

        assertTrue(miembros.restaurarMiembro(ana));
        assertFalse(miembros.restaurarMiembro("999"));
        assertEquals(Arrays.asList("Ana", "Gil"), valores(miembros.getMiembros(), "nombre"));
        // Restoring a transferred member clears fecha_traslado, so the key is gone from the
        // record.
        assertFalse(new JSONObject(miembros.getMiembroById(ana)).has("fecha_traslado"));
    }

    @Test
    public void memberFiguresCountByStateAndGender() throws Exception {
        // The genders are M, F, F and X, and the three added below have none, so they are stored
        // as F. Eva is then deleted and Luis is made inactive.
        for (String json : new String[]{"{\"nombre\":\"Luis\",\"genero\":\"M\"}", "{\"nombre\":\"Ana\",\"genero\":\"F\"}",
                "{\"nombre\":\"Eva\",\"genero\":\"F\"}", "{\"nombre\":\"Noe\",\"genero\":\"X\"}"}) {
            assertTrue(miembros.insertMiembro(json));
        }
        agregar("Rosa", "Sara", "Tere");
        assertTrue(miembros.deleteMiembro(idDe("Eva")));
        assertTrue(miembros.updateMiembro("{\"id\":" + idDe("Luis") + ",\"nombre\":\"Luis\",\"genero\":\"M\",\"activo\":\"0\"}"));

        // The total of 7 counts every row, even the deleted Eva. The 5 active leave out both Eva
        // and Luis.
        assertEquals("7", miembros.getTotalMiembros());
        assertEquals("5", miembros.getTotalMiembrosActivos());
        JSONObject genero = new JSONObject(miembros.getDistribucionGenero());
        // Luis still counts as M although inactive. F is Ana plus the three defaults, 4, without
        // the deleted Eva. Noe's X fits neither key.
        assertEquals(1, genero.getInt("M"));
        assertEquals(4, genero.getInt("F"));
        // Five entries come back, without Eva. With six undeleted and five active members here,
        // this fits either a cap of five or active members only.
        assertEquals(5, new JSONArray(miembros.getUltimosMiembros()).length());
        assertFalse(valores(miembros.getUltimosMiembros(), "nombre").contains("Eva"));
    }
}
