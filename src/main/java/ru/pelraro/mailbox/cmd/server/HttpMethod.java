/*
 * Names the two request methods and builds POST bodies from params objects by reflection.
 * parsePostParams walks the class chain and keeps the fields marked with @Param for POST. It reads
 * each one through readValue and hands the name and value to the annotation's type, which turns
 * them into NameValuePair entries.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "HttpMethod")
public enum HttpMethod {
    GET,
    POST;

    private static final Log LOG = Log.forClass(HttpMethod.class);

    /**
     * Collects the POST fields of a params object: every field, static ones too, of its class and
     * its superclasses that carries @Param(method = POST). The name is the annotation's, else the
     * field's; the value comes from the getter "get" + capitalized field name when there is one,
     * else from the field. A null value of an optional field is left out.
     */
    public static List<NameValuePair> parsePostParams(Object params) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        // The subclass's fields come first, then each superclass's, stopping before Object.
        for (Class<?> clazz = params.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null || param.method() != POST) {
                    continue;
                }
                String name = param.name().length() > 0 ? param.name() : field.getName();
                Object value = readValue(params, clazz, field);
                // Only optional params are dropped when null; a required one still goes to
                // toNameValuePairs with a null value.
                if (value == null && param.optional()) {
                    continue;
                }
                pairs.addAll(param.type().toNameValuePairs(name, value));
            }
        }
        return pairs;
    }

    private static Object readValue(Object params, Class<?> clazz, Field field) {
        String fieldName = field.getName();
        // Example: field folderId gives getFolderId, and only a getter with no arguments matches.
        String getterName = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        try {
            Method getter = findGetter(clazz, getterName);
            if (getter != null) {
                // setAccessible lets private getters and fields be read as well.
                getter.setAccessible(true);
                return getter.invoke(params);
            }
            field.setAccessible(true);
            return field.get(params);
        } catch (Exception e) {
            LOG.errorWithThrowable("cannot read param " + fieldName, e);
            return null;
        }
    }

    private static Method findGetter(Class<?> clazz, String name) {
        // The search starts at the field's declaring class and goes up, so a getter declared only
        // in a subclass is not found for a superclass field.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
