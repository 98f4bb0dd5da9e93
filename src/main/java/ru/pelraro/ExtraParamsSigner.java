/*
 * Extends UrlSigner so the query parameters used are the given extra parameters first, followed by
 * the URI's own parameters that are not already in that list.
 */
package ru.pelraro;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ExtraParamsSigner extends UrlSigner {

    private List<NameValuePair> params;

    public ExtraParamsSigner(Uri uri, List<NameValuePair> params) {
        super(uri);
        this.params = params;
    }

    @Override
    public List<NameValuePair> getQueryParams(Uri uri) {
        List<NameValuePair> baseParams = super.getQueryParams(uri);
        // Copies the extras so the caller's list is not modified. Duplicates are detected with
        // contains, which relies on the elements' equals.
        List<NameValuePair> list = new ArrayList<NameValuePair>(params);
        for (NameValuePair param : baseParams) {
            if (!list.contains(param)) {
                list.add(param);
            }
        }
        return list;
    }
}
