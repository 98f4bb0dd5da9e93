/*
 * Turns a page that embeds banner data in a script into one JSON object, returning the input
 * unchanged when any marker is missing.
 */
package ru.pelraro.adman.parser;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "FormatConverter")
public class FormatConverter {

	private static final Log log = Log.forClass(FormatConverter.class);

	/**
	 * Input must be non-null and start exactly with the lowercase doctype. Each marker is searched
	 * after the previous one. Example: ...bannersJSON: {"a":1};x</script>y becomes
	 * {"html_wrapper":"...bannersJSON:''};</script>y","a":1}; the space after the marker and the
	 * text between }; and </script> are dropped.
	 */
	public static String extractBannersJson(String html) {
		if (html.indexOf(DOCTYPE_HTML) == 0) {
			int bannersJsonStart = html.indexOf(BANNERS_JSON);
			if (bannersJsonStart >= 0) {
				bannersJsonStart += BANNERS_JSON.length();
				int jsonPos = html.indexOf("{", bannersJsonStart);
				if (jsonPos >= bannersJsonStart) {
					int jsonPosEnd = html.indexOf("};", jsonPos);
					// The }; search starts at the opening brace, so any found end lies past it;
					// this check only rejects a missing end.
					if (jsonPosEnd >= jsonPos + "{".length()) {
						int divPos = html.indexOf("</script>", jsonPosEnd);
						if (divPos >= jsonPosEnd) {

							// the page without the banners data, quotes swapped so it fits in a JSON string
							StringBuilder wrapper = new StringBuilder();
							wrapper.append(html.substring(0, bannersJsonStart));
							wrapper.append(HTML_WRAPPER_PLACEHOLDER + "};");
							wrapper.append(html.substring(divPos));

							StringBuilder json = new StringBuilder();
							json.append("{");
							json.append("\"").append(HTML_WRAPPER)
									.append("\":\"");
							// Double quotes are swapped for single ones, so they cannot end
							// the "html_wrapper" string early; backslashes are escaped.
							json.append(wrapper.toString().replace("\"", "'").replace("\\", "\\\\"));
							json.append("\",");
							json.append(html.substring(jsonPos + "{".length(),
									jsonPosEnd));
							json.append("}");

							html = json.toString();
							log.debug("json=" + html);
						}
					}
				}
			}
		}

		return html;
	}

	private static final String DOCTYPE_HTML = "<!doctype html>";

	private static final String BANNERS_JSON = "bannersJSON:";

	private static final String HTML_WRAPPER = "html_wrapper";

	private static final String HTML_WRAPPER_PLACEHOLDER = "''";
}
