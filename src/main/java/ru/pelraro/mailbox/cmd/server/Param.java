/*
 * Runtime field annotation that describes how a command parameter is sent: its HTTP method (GET by
 * default), its name, whether it is optional, and a Type that turns the field value into
 * name/value pairs. STRING makes a single pair. COLLECTION makes one indexed pair per element of
 * an array or Collection, with the indexes counting up from 0 in element order.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.auth.util.ParamNameValuePair;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Param {
    HttpMethod method() default HttpMethod.GET;
    String name() default "";
    boolean optional() default false;
    Type type() default Type.STRING;
    public enum Type {
        STRING {
            @Override
            public List<NameValuePair> toNameValuePairs(String name, Object value) {
                final List<NameValuePair> params = new ArrayList<NameValuePair>();
                // String.valueOf writes a null value as the text "null" and does not throw.
                params.add(new ParamNameValuePair(name, String.valueOf(value)));
                return params;
            }
        },
        COLLECTION {
            @Override
            public List<NameValuePair> toNameValuePairs(String name, Object value) {
                // Any array, including a primitive one, takes the reflective path. Any other value
                // is cast to Collection, so a non-collection throws ClassCastException, and a null
                // value throws NullPointerException at getClass().
                return value.getClass().isArray() ?
                        arrayToPairs(name, value) :
                        collectionToPairs(name, (Collection<?>) value);
            }

            private List<NameValuePair> arrayToPairs(String name, Object collection) {
                final List<NameValuePair> params = new ArrayList<NameValuePair>();
                int i = 0;
                // java.lang.reflect.Array reads primitive arrays as well, boxing each element. For
                // example, int[]{4,7} gives ("n","4",0) and ("n","7",1).
                final int length = Array.getLength(collection);
                while (i < length) {
                    final String paramValue = String.valueOf(Array.get(collection, i));
                    params.add(new ParamNameValuePair(name, paramValue, i));
                    ++i;
                }
                return params;
            }

            private List<NameValuePair> collectionToPairs(String name, Collection<?> collection) {
                final List<NameValuePair> params = new ArrayList<NameValuePair>();
                int i = 0;
                // The index follows the collection's iteration order, so for an unordered
                // collection the numbering is whatever its iterator yields.
                for (Object value : collection) {
                    params.add(new ParamNameValuePair(name, String.valueOf(value), i));
                    ++i;
                }
                return params;
            }
        };
        /**
         * The method is package-private, so only code in this package can convert values through a
         * Type.
         */
        abstract List<NameValuePair> toNameValuePairs(String name, Object value);
    }
}
