/*
 * Drives the worship-event calls of the Android bridge: saving through guardarEvento, listing by
 * year, editing and deleting, filtering with a JSON filter object, the list of years, this and
 * last month's lists, the statistics, and the sample-data loader. Dates are stored as yyyy-MM-dd
 * text. The mes helper builds dates relative to today, so the calendar-based figures hold whatever
 * day the tests run. Edits and the sample loader report back through a dialog, whose text
 * mensajeDelDialogo reads.
 */
package com.ralvovia.metodista;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Worship events, finding them, their statistics and the sample data. */
public class EventosTest extends BridgeTestBase {

    @Test
    public void eventsAreSavedListedEditedAndDeleted() throws Exception {
        guardarEvento("2024-03-03", "culto", 10, 90);
        guardarEvento("2024-04-07", "oracion", 2, 20);
        guardarEvento("2023-12-31", "culto", 1, 1);
        // getAllEvents(2024) drops the 2023-12-31 event and returns the rest newest first.
        JSONArray eventos = new JSONArray(bridge.getAllEvents(2024));
        assertEquals(Arrays.asList("2024-04-07", "2024-03-03"), valores(eventos.toString(), "fecha"));
        JSONObject abril = eventos.getJSONObject(0);
        // data_json comes back parsed and holds the whole object that guardarEvento sent as text,
        // so the counts sit one level deeper, under datos.
        assertEquals(20, abril.getJSONObject("data_json").getJSONObject("datos").getInt("Adultos"));

        // Unlike guardarEvento, this update passes datos as a nested object rather than as JSON
        // text.
        JSONObject cambio = new JSONObject().put("id", abril.getInt("id")).put("fecha", "2024-04-08")
                .put("tipo", "vigilia").put("total", 30)
                .put("datos", new JSONObject().put("datos", new JSONObject().put("Adultos", 30)));
        bridge.updateEvent(cambio.toString());
        assertEquals("Evento actualizado correctamente", mensajeDelDialogo());
        // An unknown id such as 999 updates nothing and shows the failure message instead.
        bridge.updateEvent(cambio.put("id", 999).toString());
        assertEquals("No se pudo actualizar el evento", mensajeDelDialogo());

        // Index 1 is the March event, because the list is newest first.
        bridge.deleteEvent(eventos.getJSONObject(1).getInt("id"));
        eventos = new JSONArray(bridge.getAllEvents(2024));
        assertEquals(1, eventos.length());
        assertEquals("vigilia", eventos.getJSONObject(0).getString("tipo"));
        assertEquals(30, eventos.getJSONObject(0).getInt("total"));
        assertEquals("2024-04-08", eventos.getJSONObject(0).getString("fecha"));
    }

    @Test
    public void filtersApplyYearMonthTypeDatesAndAttendance() throws Exception {
        guardarEvento("2024-03-03", "culto", 10, 90);
        guardarEvento("2024-03-10", "oracion", 0, 20);
        guardarEvento("2024-05-05", "culto", 0, 50);
        guardarEvento("2023-03-05", "culto", 0, 70);

        // With totals of 100, 20, 50 and 70: the year alone keeps the three 2024 events, year plus
        // month keeps March, and month alone spans both years.
        assertEquals(Arrays.asList("2024-05-05", "2024-03-10", "2024-03-03"), fechas("{\"year\":2024}"));
        assertEquals(Arrays.asList("2024-03-10", "2024-03-03"), fechas("{\"year\":2024,\"month\":3}"));
        assertEquals(Arrays.asList("2024-03-10", "2024-03-03", "2023-03-05"), fechas("{\"month\":3}"));
        assertEquals(Arrays.asList("2024-05-05", "2024-03-03"), fechas("{\"year\":2024,\"eventType\":\"culto\"}"));
        // Both date bounds are inclusive. 2024-05-05 is kept and 2024-03-03 falls before the
        // start.
        assertEquals(Arrays.asList("2024-05-05", "2024-03-10"),
                fechas("{\"fechaDesde\":\"2024-03-05\",\"fechaHasta\":\"2024-05-05\"}"));
        // The attendance bounds compare against total and are inclusive: 50 and 70 pass, while 100
        // and 20 do not.
        assertEquals(Arrays.asList("2024-05-05", "2023-03-05"), fechas("{\"minAttendance\":50,\"maxAttendance\":70}"));
        // The text "null" as the type and an empty start date both act as no filter, so all four
        // events come back.
        assertEquals(4, fechas("{\"eventType\":\"null\",\"fechaDesde\":\"\"}").size());

        // Only 2024-03-03 is a culto with at least 60 from June 2023 on. The 70 on 2023-03-05
        // falls before the start date. Here the counts sit under datos rather than data_json.
        String analisis = bridge.getAnalisisData("{\"eventType\":\"culto\",\"minAttendance\":60,\"fechaDesde\":\"2023-06-01\"}");
        assertEquals(Arrays.asList("2024-03-03"), valores(analisis, "fecha"));
        assertEquals(90, new JSONArray(analisis).getJSONObject(0).getJSONObject("datos").getJSONObject("datos").getInt("Adultos"));

        int actual = LocalDate.now().getYear();
        // The expected list puts the current year first, then the years that have events, newest
        // first.
        assertEquals("[" + actual + ",2024,2023]", new JSONObject(bridge.getAvailableYears()).getJSONArray("years").toString());
    }

    @Test
    public void yearsAndMonthlyEventsFollowTheCalendar() throws Exception {
        // With no events stored at all, the years list is empty.
        assertEquals(0, new JSONObject(bridge.getAvailableYears()).getJSONArray("years").length());
        guardarEvento(mes(0) + "-01", "culto", 1, 9);
        // The 28th exists in every month, so this date is valid for any last month. Each event
        // must show up only in its own month's list, under the key date.
        guardarEvento(mes(1) + "-28", "culto", 2, 8);
        guardarEvento(mes(2) + "-01", "culto", 3, 7);
        JSONObject mensual = new JSONObject(bridge.getMonthlyEvents());
        assertEquals(Arrays.asList(mes(0) + "-01"), valores(mensual.getJSONArray("thisMonth").toString(), "date"));
        assertEquals(Arrays.asList(mes(1) + "-28"), valores(mensual.getJSONArray("lastMonth").toString(), "date"));
    }

    @Test
    public void statsSumAttendanceAndGroupByEventType() throws Exception {
        // Three events this month, with totals 100, 50 and 30, make the 180 checked below.
        guardarEvento(mes(0) + "-01", "culto", 10, 90);
        guardarEvento(mes(0) + "-02", "culto", 5, 45);
        guardarEvento(mes(0) + "-03", "oracion", 0, 30);
        int year = LocalDate.now().getYear();
        int month = LocalDate.now().getMonthValue();

        JSONObject anual = new JSONObject(bridge.getYearlyStats(year));
        assertEquals(3, anual.getInt("totalEventosAnual"));
        assertEquals(180, anual.getInt("totalAsistenciaAnual"));
        // The monthly array is indexed from January at 0, so the current month sits at month minus
        // one.
        assertEquals(180, anual.getJSONArray("estadisticasMensuales").getJSONObject(month - 1).getInt("totalAsistencia"));
        JSONObject porTipo = anual.getJSONObject("estadisticasPorTipo");
        assertEquals(2, porTipo.length());
        assertEquals(2, porTipo.getJSONObject("culto").getInt("eventos"));
        assertEquals(150, porTipo.getJSONObject("culto").getInt("asistencia"));
        // The culto average is 150 over 2 events, which gives 75.0.
        assertEquals(75.0, porTipo.getJSONObject("culto").getDouble("promedio"), 0);
        assertEquals(30, porTipo.getJSONObject("oracion").getInt("asistencia"));

        JSONObject rapidas = new JSONObject(bridge.getQuickStats());
        assertEquals(180, rapidas.getInt("totalAsistencia"));
        // The overall average is 180 over 3 events, which gives 60.0.
        assertEquals(60.0, rapidas.getDouble("promedioGeneral"), 0);
        Map<Object, Object> eventosPorTipo = new HashMap<>();
        JSONArray tipos = rapidas.getJSONArray("estadisticasPorTipo");
        for (int i = 0; i < tipos.length(); i++) {
            eventosPorTipo.put(tipos.getJSONObject(i).get("tipo"), tipos.getJSONObject(i).get("totalEventos"));
        }
        assertEquals(Map.of("culto", 2, "oracion", 1), eventosPorTipo);

        JSONObject mensual = new JSONObject(bridge.getCurrentMonthStats());
        assertEquals(month, mensual.getInt("month"));
        assertEquals(3, mensual.getInt("totalEventos"));
        assertEquals(180, mensual.getInt("totalAsistencia"));
        assertEquals(3, mensual.getJSONArray("eventos").length());
        // The same month one year earlier has no events, so its count is zero.
        assertEquals(0, new JSONObject(bridge.getMonthlyStats(year - 1, month)).getInt("totalEventos"));
    }

    @Test
    public void sampleDataYearlyAttendanceEqualsTheSampleTotals() throws Exception {
        bridge.insertarDatosEjemplo();
        // The sample loader reports 48 events through the dialog. The checks below find them all
        // in 2025, with 4 in February, at index 1.
        assertEquals("Se insertaron 48 eventos de ejemplo correctamente.", mensajeDelDialogo());
        int suma = 0;
        for (Object total : valores(bridge.getAllEvents(2025), "total")) {
            suma += (Integer) total;
        }
        JSONObject anual = new JSONObject(bridge.getYearlyStats(2025));
        assertEquals(48, anual.getInt("totalEventosAnual"));
        // Yearly attendance must equal the sum of each listed event's total field.
        assertEquals(suma, anual.getInt("totalAsistenciaAnual"));
        assertEquals(4, anual.getJSONArray("estadisticasMensuales").getJSONObject(1).getInt("totalEventos"));
    }

    /**
     * Dates of the events that a JSON filter object selects, in the order the bridge returns them.
     */
    private List<Object> fechas(String filtros) throws Exception {
        return valores(bridge.getFilteredEvents(filtros), "fecha");
    }
}
