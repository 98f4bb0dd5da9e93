/*
 * Performs a plain GET through BaseRequest on a caller-supplied URL, adding no device parameters;
 * only the status code and body come back.
 */
package ru.pelraro.adman.request;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "StatisticRequest")
public class StatisticRequest extends BaseRequest {
    private static final Log log = Log.forClass(StatisticRequest.class);
    private final String url;

    public StatisticRequest(String url) {
        this.url = url;
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
