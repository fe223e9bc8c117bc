/*
 * Stand-in for the game's update server behind GlobalConfig.UPDATE_URL (the real one can't be had
 * here). It serves the files under its root folder, by default this folder: xml/update.xml and the
 * file that it points at. The app reaches it when the JVM's http.proxyHost and http.proxyPort point
 * here, so that UPDATE_URL stays as it is.
 *
 * Start: java stubs/updateserver/UpdateServer.java [port, 8080] [root folder]
 */
package updateserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer 
{
	public static HttpServer start(int port, final File root) throws IOException 
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (file.isFile()) 
			{
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) 
				{
					os.write(body);
				}
			} 
			else 
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException 
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File root = new File(args.length > 1 ? args[1] : "stubs/updateserver");
		start(port, root);
		System.out.println("update server on 127.0.0.1:" + port + ", serving " + root);
	}
}
