/*
 * A name/value pair with an integer order, used to sort and compare parameters. Pairs sort by
 * name, and two ParamNameValuePairs with the same name sort by order. Equality also uses only the
 * name and the order, never the value.
 */
package ru.pelraro.auth.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ParamNameValuePair extends BasicNameValuePair implements Comparable {

    /**
     * Stays 0 when the two-argument constructor is used.
     */
    private int order;

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if the argument is not a NameValuePair.
        return compareWithOrder((NameValuePair) another);
    }

    public ParamNameValuePair(String name, String value, int order) {
        this(name, value);
        this.order = order;
    }

    public ParamNameValuePair(String name, String value) {
        super(name, value);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof NameValuePair) {
            NameValuePair that = (NameValuePair) o;
            // Equal only to another ParamNameValuePair with the same name and order. The value is
            // ignored, and a plain NameValuePair is never equal.
            return getName().equals(that.getName()) && ((that instanceof ParamNameValuePair) ? order == ((ParamNameValuePair) that).getOrder() : false);
        }
        return false;
    }

    @Override
    public String toString() {
        return getName() + "=" + getValue();
    }

    public int compareWithOrder(NameValuePair that) {
        // Example: ("a", order 2) against ("a", order 5) gives 2 - 5 = -3. "a" against "b" gives a
        // negative name comparison, whatever the orders are.
        int comparision_result = getName().compareTo(that.getName());
        if (comparision_result == 0) {
            if (that instanceof ParamNameValuePair) {
                return this.order - ((ParamNameValuePair) that).getOrder();
            }
        }
        // With equal names and a plain NameValuePair on the other side, this returns 0.
        return comparision_result;
    }

    public int getOrder() {
        return order;
    }
}
