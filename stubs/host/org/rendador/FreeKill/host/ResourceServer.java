/*
 * Stand-in for the resource server: a small HTTPS static file server (Jetty's ResourceHandler)
 * that serves <folder>/catalog.json and <folder>/download/<archive>, with Range requests answered
 * by 206 and an exact Content-Range. Its certificate is stubs/host/localhost.p12.
 * Usage: ResourceServer FOLDER PORT
 */
package org.rendador.FreeKill.host;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public final class ResourceServer {
    private ResourceServer() {}

    public static Server start(Path folder, int port) throws Exception {
        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(Paths.get("stubs/host/localhost.p12").toAbsolutePath().toString());
        ssl.setKeyStorePassword("changeit");
        HttpConfiguration http = new HttpConfiguration();
        http.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector connector = new ServerConnector(server, ssl, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
                // Uncached, so a file changed in the folder is served as it is now.
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
            }
        };
        files.setBaseResource(ResourceFactory.of(server).newResource(folder.toAbsolutePath()));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:" + args[1]);
        server.join();
    }
}
