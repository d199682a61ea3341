/*
 * Tests missions and their data through the Android bridge: creating and searching, attendance
 * days per mission, soft and permanent deletion, the dashboard, the listing, the yearly report,
 * and lay visits. Most tests start from dosMisiones, which stores the missionary Pedro and two
 * missions created in this month and last month. The dashboard counts missions created per month,
 * so the creation dates matter. Dates come from mes in BridgeTestBase, so month-based figures hold
 * whatever day the tests run. Mission ids come from the search in getAllMisiones.
 */
package com.ralvovia.metodista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Missions, their attendance days, dashboard and report, lay visits. */
public class MisionesTest extends BridgeTestBase {

    /**
     * Set by dosMisiones and read afterwards by the tests that link a mission to Pedro.
     */
    private int pedro;

    /** Pedro the missionary, missions Norte (his, created this month) and Sur (none, last month); returns Norte's id. */
    private int dosMisiones() throws Exception {
        bridge.insertMisionero("{\"nombre\":\"Pedro\"}", "{\"cargo\":\"Pastor\"}");
        // Pedro is the only missionary, so the first listed id is his.
        pedro = (Integer) valores(bridge.getMisioneros(), "id").get(0);
        // Coordinates go in as text and the distance as a number. getMisionCompleta later reads
        // the distance back as 3.5.
        bridge.saveMission("{\"nombre\":\"Norte\",\"misionero_id\":" + pedro + ",\"lat\":\"-12.1\",\"lon\":\"-77.0\","
                + "\"distancia_iglesia\":3.5,\"fecha_creada\":\"" + mes(0) + "-01\",\"distrito\":\"Lima\"}");
        bridge.saveMission("{\"nombre\":\"Sur\",\"fecha_creada\":\"" + mes(1) + "-10\"}");
        // getAllMisiones takes search text, and the first match is Norte's id.
        return (Integer) valores(bridge.getAllMisiones("Norte"), "id").get(0);
    }

    /**
     * Takes the first match of a text search, not an exact name match, so the name must not appear
     * in other missions or missionaries.
     */
    private int idDe(String nombre) throws Exception {
        return (Integer) valores(bridge.getAllMisiones(nombre), "id").get(0);
    }

    @Test
    public void missionsAreCreatedSearchedOpenedAndEdited() throws Exception {
        int norte = dosMisiones();
        // A mission with no name is not listed, which leaves only Norte and Sur.
        bridge.saveMission("{\"misionero_id\":" + pedro + "}");
        assertEquals(Arrays.asList("Norte", "Sur"), valores(bridge.getAllMisiones(""), "nombre"));
        // The search also matches the missionary's name and ignores case. A mission without a
        // missionary shows the placeholder name.
        assertEquals(Collections.singletonList("Norte"), valores(bridge.getAllMisiones("Ped"), "nombre"));
        assertEquals(Collections.singletonList("Sin misionero asignado"), valores(bridge.getAllMisiones("sur"), "misionero_nombre"));

        bridge.addEventoMision(norte, 20, mes(0) + "-05");
        bridge.addEventoMision(norte, 10, mes(1) + "-05");
        // eventos_mes counts only this month's days. Norte has one day this month and one last
        // month, so it gets 1, and Sur gets 0.
        assertEquals(Arrays.asList(1, 0), valores(bridge.getAllMisiones(""), "eventos_mes"));

        // The full mission nests the missionary and their post details beside its own fields.
        JSONObject mision = new JSONObject(bridge.getMisionCompleta(norte));
        assertEquals("Pedro", mision.getJSONObject("misionero").getString("nombre"));
        assertEquals("Pastor", mision.getJSONObject("misionero_detalles").getString("cargo"));
        assertEquals(3.5, mision.getDouble("distancia_iglesia"), 0);

        // A null misionero_id unassigns the missionary. fecha_creada is not in the update, and the
        // following checks show it is kept.
        bridge.updateMission("{\"id\":" + norte + ",\"nombre\":\"Norte Alto\",\"misionero_id\":null,\"distrito\":\"Callao\"}");
        mision = new JSONObject(bridge.getMisionCompleta(norte));
        assertEquals("Norte Alto", mision.getString("nombre"));
        assertEquals("Sin misionero asignado", mision.getString("misionero_nombre"));
        assertEquals("Callao", mision.getString("distrito"));
        assertEquals(mes(0) + "-01", mision.getString("fecha_creada"));
        assertTrue(bridge.existeMision(norte));
        assertFalse(bridge.existeMision(norte + 5));
    }

    @Test
    public void deletedMissionsAreListedRestoredAndDeletedForGood() throws Exception {
        int norte = dosMisiones();
        bridge.addEventoMision(norte, 20, "2024-03-03");
        // A soft-deleted mission leaves the list and existeMision, and its full view is an empty
        // object.
        bridge.deleteMission(norte);
        assertEquals(Collections.singletonList("Sur"), valores(bridge.getAllMisiones(""), "nombre"));
        assertEquals(Collections.singletonList("Norte"), valores(bridge.getAllMisionesDeleted(), "nombre"));
        assertFalse(bridge.existeMision(norte));
        assertEquals("{}", bridge.getMisionCompleta(norte));

        assertTrue(bridge.restaurarMision(norte));
        assertEquals(Arrays.asList("Norte", "Sur"), valores(bridge.getAllMisiones(""), "nombre"));

        // Days of an unknown mission stay when deleting it fails: the transaction rolls back.
        assertTrue(bridge.createEventoMision("{\"mision_id\":999,\"date\":\"2024-05-05\",\"asistencia\":4}"));
        assertFalse(bridge.eliminarMisionDefinitiva(999));
        assertEquals(1, new JSONObject(bridge.getEventosPorMision(999, 2024)).getJSONArray("eventos").length());

        // Norte was restored, so it is soft-deleted again before the permanent delete. That
        // permanent delete also removes Norte's 2024 day.
        bridge.deleteMission(norte);
        assertTrue(bridge.eliminarMisionDefinitiva(norte));
        assertEquals(0, new JSONArray(bridge.getAllMisionesDeleted()).length());
        assertEquals(0, new JSONObject(bridge.getEventosPorMision(norte, 2024)).getJSONArray("eventos").length());
    }

    @Test
    public void attendanceDaysAreAddedEditedDeletedAndSummed() throws Exception {
        int norte = dosMisiones();
        int sur = idDe("Sur");
        bridge.addEventoMision(norte, 20, "2024-03-03");
        // Both addEventoMision and createEventoMision store a day. Without a date and attendance,
        // createEventoMision returns false.
        assertTrue(bridge.createEventoMision("{\"mision_id\":" + norte + ",\"date\":\"2024-04-07\",\"asistencia\":30}"));
        assertTrue(bridge.createEventoMision("{\"mision_id\":" + sur + ",\"date\":\"2023-01-01\",\"asistencia\":5}"));
        assertFalse(bridge.createEventoMision("{\"mision_id\":" + sur + "}"));

        // Only 2024 days come back, newest first, each with its mission nested, including the
        // missionary's name.
        JSONArray dias = new JSONArray(bridge.getAllEventsMisiones(2024));
        assertEquals(Arrays.asList("2024-04-07", "2024-03-03"), valores(dias.toString(), "fecha"));
        assertEquals("Pedro", dias.getJSONObject(0).getJSONObject("mision").getString("misionero"));

        JSONObject porMision = new JSONObject(bridge.getEventosPorMision(norte, 2024));
        JSONObject estadisticas = porMision.getJSONObject("estadisticas");
        // Norte's 2024 days are 20 and 30, so the total is 50, the average 25.0, the maximum 30
        // and the minimum 20.
        assertEquals(50, estadisticas.getInt("total_asistencia"));
        assertEquals(25.0, estadisticas.getDouble("promedio_asistencia"), 0);
        assertEquals(30, estadisticas.getInt("max_asistencia"));
        assertEquals(20, estadisticas.getInt("min_asistencia"));
        assertEquals("Norte", porMision.getString("nombre_mision"));

        int abril = dias.getJSONObject(0).getInt("id");
        // April changes to 40, and March is deleted by its id passed as text. That leaves one day
        // totalling 40.
        bridge.updateEventoMision("{\"id\":" + abril + ",\"mision_id\":" + norte + ",\"date\":\"2024-04-07\",\"asistencia\":40}");
        bridge.deleteEventoMision(String.valueOf(dias.getJSONObject(1).getInt("id")));
        estadisticas = new JSONObject(bridge.getEventosPorMision(norte, 2024)).getJSONObject("estadisticas");
        assertEquals(1, estadisticas.getInt("total_eventos"));
        assertEquals(40, estadisticas.getInt("total_asistencia"));

        int actual = LocalDate.now().getYear();
        // The expected list has the current year first, then the years with mission days, newest
        // first.
        assertEquals("[" + actual + ",2024,2023]",
                new JSONObject(bridge.getAvailableYearsMisiones()).getJSONArray("years").toString());
        // Soft-deleting Sur also hides its 2023 day from the year's list.
        bridge.deleteMission(sur);
        assertEquals(0, new JSONArray(bridge.getAllEventsMisiones(2023)).length());
    }

    @Test
    public void dashboardAndAnnualReportCountActiveMissions() throws Exception {
        int norte = dosMisiones();
        int sur = idDe("Sur");
        // Este is created this month and deleted below, to show that deleted missions drop out of
        // every figure.
        bridge.saveMission("{\"nombre\":\"Este\",\"fecha_creada\":\"" + mes(0) + "-02\"}");
        int este = idDe("Este");
        bridge.addEventoMision(norte, 10, mes(0) + "-01");
        bridge.addEventoMision(norte, 20, mes(0) + "-02");
        bridge.addEventoMision(norte, 5, mes(1) + "-03");
        bridge.addEventoMision(sur, 7, mes(0) + "-01");
        bridge.deleteMission(este);

        // Worked figures: 2 missions without Este, attendance 10+20+7 is 37 over 3 days this
        // month, the busiest mission is Norte with 2 days, Norte is the one created this month and
        // Sur the one created last month.
        JSONObject metricas = new JSONObject(bridge.getDashboardMetrics());
        assertEquals(2, metricas.getInt("total_misiones"));
        assertEquals(37, metricas.getInt("asistencia_mes"));
        assertEquals(3, metricas.getInt("eventos_mes"));
        assertEquals(2, metricas.getInt("actividad_top"));
        assertEquals(1, metricas.getInt("misiones_mes"));
        assertEquals(1, metricas.getInt("misiones_mes_anterior"));

        JSONArray listado = new JSONArray(bridge.getMisionesListado());
        assertEquals(Arrays.asList("Norte", "Sur"), valores(listado.toString(), "nombre"));
        // In the listing, counts come back as text: Norte has 2 days this month and 3 in all.
        assertEquals("2", listado.getJSONObject(0).getString("eventos_mes"));
        assertEquals("3", listado.getJSONObject(0).getString("total_eventos"));

        JSONArray reporte = new JSONArray(bridge.obtenerReporteMisionesAnual("{}"));
        assertEquals(Arrays.asList("Norte", "Sur"), valores(reporte.toString(), "mision_nombre"));
        JSONObject fila = reporte.getJSONObject(0);
        // With no filters Norte sums 10+20+5 to 35 over 3 days. The 35/3 ≈ 11.67 shows up as 12,
        // so the average is rounded. Days per month are keyed yyyy-MM.
        assertEquals(35, fila.getInt("asistencia_total"));
        assertEquals(12, fila.getInt("promedio_asistencia"));
        assertEquals(2, fila.getJSONObject("eventos_por_mes").getInt(mes(0)));
        assertEquals(1, fila.getJSONObject("eventos_por_mes").getInt(mes(1)));

        reporte = new JSONArray(bridge.obtenerReporteMisionesAnual(
                "{\"fechaDesde\":\"" + mes(1) + "-01\",\"fechaHasta\":\"" + mes(1) + "-31\"}"));
        assertEquals(1, reporte.getJSONObject(0).getInt("eventos_total"));
        assertEquals(0, reporte.getJSONObject(1).getInt("eventos_total"));
        assertEquals(0, reporte.getJSONObject(1).getJSONObject("eventos_por_mes").length());
    }

    @Test
    public void layVisitsAreSummedByMonthAndDateRange() throws Exception {
        // Each lay visit stores a date and a number of people.
        assertTrue(bridge.guardarVisitaLaica("2025-01-05", 3));
        assertTrue(bridge.guardarVisitaLaica("2025-01-20", 4));
        assertTrue(bridge.guardarVisitaLaica("2024-12-15", 6));
        assertTrue(bridge.guardarVisitaLaica("2024-02-10", 1));

        JSONObject resumen = new JSONObject(bridge.getResumenVisitasLaicas(2025, 1));
        // January 2025 has 2 visits of 3+4 people. The month before crosses into December 2024: 1
        // visit of 6.
        assertEquals(2, resumen.getInt("visitas_mes"));
        assertEquals(7, resumen.getInt("personas_mes"));
        assertEquals(1, resumen.getInt("visitas_mes_anterior"));
        assertEquals(6, resumen.getInt("personas_mes_anterior"));

        // Twelve months from February 2024 to January 2025, oldest first. The totals count people,
        // not visits: 1, ten empty months, 6, then 7.
        assertEquals(Arrays.asList(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 7),
                valores(bridge.getVisitasLaicas12Meses(2025, 1), "total"));

        // Both range ends are inclusive. December and January give 3 visits and 6+3+4 = 13 people,
        // and February 2024 falls outside.
        JSONObject historico = new JSONObject(bridge.getHistoricoVisitasLaicas("2024-12-01", "2025-01-31"));
        assertEquals(3, historico.getInt("total_visitas"));
        assertEquals(13, historico.getInt("total_personas"));
    }
}
