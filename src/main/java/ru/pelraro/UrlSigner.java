/*
 * Builds a request signature from a URI by hashing its sorted query string with a fixed salt
 * appended. getSignature runs getQueryParams, then buildSortedQuery, then getSalt, and passes the
 * joined text to HashUtil. The protected steps can be overridden to change where parameters come
 * from, how they are ordered, or which salt is used.
 */
package ru.pelraro;

import android.net.Uri;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.auth.util.ParamNameValuePair;
import ru.pelraro.deviceinfo.util.HashUtil;
import ru.pelraro.util.log.Log;

public class UrlSigner implements HostProvider.SignatureProvider {

    private static final Log LOG = Log.forClass(UrlSigner.class);

    private Uri uri;

    public UrlSigner(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String getSignature() {
        // Hash of the sorted query string followed by the salt
        String signatureSource = buildSortedQuery(uri) +
                getSalt();
        String signature = null;
        try {
            signature = HashUtil.hash(signatureSource);
        } catch (NoSuchAlgorithmException e) {
            LOG.errorWithThrowable(e.getMessage(), e);
        }
        return signature;
    }

    protected String buildSortedQuery(Uri uri) {
        List<NameValuePair> parameters = getQueryParams(uri);
        // Sorting by name makes the signature independent of parameter order in the URI; for
        // example ?b=2&a=1 and ?a=1&b=2 give the same source text.
        Collections.sort(parameters, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair lhs, NameValuePair rhs) {
                int result = lhs.getName().compareTo(rhs.getName());
                // Parameters with the same name are ordered by their own order value
                if (result == 0 && lhs instanceof ParamNameValuePair && rhs instanceof ParamNameValuePair) {
                    result = ((ParamNameValuePair) lhs).getOrder() - ((ParamNameValuePair) rhs).getOrder();
                }
                return result;
            }
        });
        // TextUtils.join uses each pair's toString(), so the exact text of a pair comes from
        // ParamNameValuePair.
        return TextUtils.join("&", parameters);
    }

    protected List<NameValuePair> getQueryParams(Uri uri) {
        // getQueryParameterNames yields each name once and getQueryParameter returns the first
        // value, so ?x=1&x=2 contributes only x with value 1.
        List<String> queryParameterNames = new ArrayList<String>(uri.getQueryParameterNames());
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        for (String parameterName : queryParameterNames) {
            queryParams.add(new ParamNameValuePair(parameterName, uri.getQueryParameter(parameterName)));
        }
        return queryParams;
    }

    protected String getSalt() {
        return "\"lefhl!YfcDst,kbD:jge!Vj;timgjvjxm&";
    }

}
