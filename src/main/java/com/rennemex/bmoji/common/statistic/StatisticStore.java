/*
 * Debug helper that looks for a public static int field in EventsPrimary or EventsSecondary whose
 * value equals an event id, and logs that field's name with an optional parameter. Both classes
 * are scanned by reflection on every call when Config.debug is true. As declared here, neither
 * nested class has any fields, so no match is found and nothing is logged.
 */
package com.rennemex.bmoji.common.statistic;

import com.rennemex.bmoji.util.Config;
import com.rennemex.bmoji.util.Logger;

import java.lang.reflect.Field;

public class StatisticStore {

    public static class EventsPrimary {

    }

    public static class EventsSecondary {

    }

    /**
     * Does nothing unless Config.debug. Errors are printed, never thrown.
     */
    public static void logEvent(int id, Object param) {
        if (Config.debug) {
            try {
                // Any failure while resolving or scanning is caught and printed.
                Class[] classes = {Class.forName(EventsPrimary.class.getName()),
                        Class.forName(EventsSecondary.class.getName())};
                for (Class clazz : classes) {
                    // getFields returns only public fields, so non-public constants are never
                    // matched.
                    Field[] fields = clazz.getFields();
                    logMatchingField(clazz, fields, id, param);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void logMatchingField(Class clazz, Field[] fields, int id, Object param) {
        if (fields == null) {
            return;
        }
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String fieldName = field.getName();
                String fieldType = field.getType().toString();
                // The type string "int" matches only primitive int, not Integer. Names starting
                // with "$" and synthetic fields are skipped.
                if (fieldType.equals("int")
                        && !fieldName.startsWith("$") && !field.isSynthetic()) {
                    // getInt(null) works only for static fields; a non-static one throws, is
                    // printed, and the scan moves on. The first matching field ends the search,
                    // producing a line like "[Statistic Event]:
                    // event_name=<class>.<field>,event_value=5, param=p".
                    if (id == field.getInt(null)) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("[Statistic Event]: ");
                        builder.append("event_name=" + clazz.getName() + "." + fieldName);
                        builder.append(",event_value=" + id);
                        if (param != null) {
                            builder.append(", param=" + param);
                        }
                        Logger.info(StatisticStore.class.getSimpleName(), builder.toString());
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
