/*
 * Routes https connections. The JVM-wide factory returns a handler only for https; that handler
 * sends the four sign-in hosts to the local mail server over http and refuses every other host
 * with UnknownHostException.
 */
package ru.pelraro.start;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The device's network as far as the sign-in providers go: their servers can't be reached here, so the app's https
 * requests to the Google and Outlook sign-in hosts go to their stand-in in the replacement mail server, as
 * http://localhost:&lt;mailserver.port&gt;/&lt;host&gt;/&lt;path&gt;. An https request to any other host fails as it does
 * on a device without a network.
 */
final class ProviderHosts implements URLStreamHandlerFactory {

    private static final Set<String> HOSTS = new HashSet<String>(Arrays.asList(
            "accounts.google.com", "www.googleapis.com", "login.live.com", "apis.live.net"));

    /** Once a JVM: the first call sets the routing, later ones (from other test sandboxes) find it set. */
    static void install() {
        try {
            // The JDK allows this factory to be set once per JVM and throws an Error on any later
            // call.
            URL.setURLStreamHandlerFactory(new ProviderHosts());
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Null leaves other protocols, http included, to the JDK's own handlers, so the rewritten
        // localhost URL below is not routed again.
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!HOSTS.contains(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                // The port comes from the mailserver.port system property, else 18089; a request
                // to host accounts.google.com for /token?a=1 becomes path
                // /accounts.google.com/token?a=1 on localhost, since getFile keeps the query.
                return new URL("http", "localhost", Integer.getInteger("mailserver.port", 18089),
                        "/" + url.getHost() + url.getFile()).openConnection();
            }
        };
    }
}
