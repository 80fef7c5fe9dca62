/*
 * Stands in for the phone's network: every http(s) request to an outside host goes to the loopback
 * services server (Services) instead, as http://127.0.0.1:PORT/<host>/<path>?<query>. java.net.URL
 * gets a rewriting stream handler (once per JVM); any other client that asks the default
 * ProxySelector (OkHttp, for one) is sent through the loopback server, which serves plain http
 * requests by their host and drops a tunnel (CONNECT) request. No real host is reached.
 */
package phone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;

public class Network {
    /** System property holding the port of the services server now in use. */
    static final String PORT = "phone.services.port";
    private static final String INSTALLED = "phone.network.installed";

    /**
     * The URL factory can be set once per JVM, and each Robolectric sandbox loads this class anew,
     * so a system property marks it as done. The handler reads the port on every request.
     */
    static synchronized void install() {
        if (System.getProperty(INSTALLED) == null) {
            final URL direct;
            try {
                // Made before the factory is set, so it keeps the JDK's own http handler.
                direct = new URL("http://127.0.0.1/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            final URLStreamHandler rewriting = new Rewriting(direct);
            URL.setURLStreamHandlerFactory(protocol ->
                    protocol.equals("http") || protocol.equals("https") ? rewriting : null);
            System.setProperty(INSTALLED, "true");
        }
        ProxySelector.setDefault(new ToLoopback());
    }

    static int port() {
        return Integer.parseInt(System.getProperty(PORT));
    }

    static boolean isLoopback(String host) {
        return host == null || host.equals("127.0.0.1") || host.equals("localhost") || host.equals("[::1]") || host.equals("::1");
    }

    private static class Rewriting extends URLStreamHandler {
        private final URL direct;

        Rewriting(URL direct) {
            this.direct = direct;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return loopback(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return loopback(url).openConnection();
        }

        /**
         * No name lookups: URLs compare by their host names.
         */
        @Override
        protected synchronized InetAddress getHostAddress(URL url) {
            return null;
        }

        /**
         * A URL made relative to the direct one inherits its handler, so it opens a plain
         * connection.
         */
        private URL loopback(URL url) throws MalformedURLException {
            if (isLoopback(url.getHost())) {
                return new URL(direct, "//" + url.getAuthority() + url.getFile());
            }
            return new URL(direct, "//127.0.0.1:" + port() + "/" + url.getHost() + (url.getFile().isEmpty() ? "/" : url.getFile()));
        }
    }

    private static class ToLoopback extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            if (isLoopback(uri.getHost()) || uri.getScheme().equals("socket")) {
                return Collections.singletonList(Proxy.NO_PROXY);
            }
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port())));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }
}
