/*
 * Stand-in for the offer config server: a small HTTP server on this machine that serves the files
 * of a folder, by default stubs/host/offers (config.json and the offer pictures) at the address
 * that OfferWall.configUrl names.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ConfigServer
{
	static HttpServer offers;

	/** Serves stubs/host/offers where OfferWall.configUrl points, once for the whole run. */
	public static synchronized void start() throws IOException
	{
		if(offers == null)
		{
			URI uri = URI.create(OfferWall.configUrl);
			offers = serve(new File("stubs/host/offers"), uri.getPort());
		}
	}

	/** Serves the files of folder on 127.0.0.1 at port (0 picks a free one); 404 for others. */
	public static HttpServer serve(File folder, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
