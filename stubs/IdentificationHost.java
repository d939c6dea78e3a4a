/*
 * Stand-in for the identification host that IdentificationRequest asks (POST /call, key=...).
 * Not the identity-verification service: it looks the key up in a plain text file, read on each
 * request, one line a key: key|name|birthday yyyyMMdd|gender code|type code|ci|di ('#' starts a comment).
 * It answers the Identification built from that line, serialized, Base64-encoded and in double quotes;
 * an unknown key answers 404.
 *
 * Run (after mvn compile): java -cp target/classes stubs/IdentificationHost.java PORT FILE
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kr.or.jalrinia.auth.Identification;

public class IdentificationHost {

	public static void main(String[] args) throws Exception {
		Path file = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/call", exchange -> {
			try {
				answer(exchange, file);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("identification host stand-in on localhost:" + args[0] + ", data " + file);
	}

	private static void answer(HttpExchange exchange, Path file) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod()) || !"/call".equals(exchange.getRequestURI().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		String key = null;
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("key="))
					key = URLDecoder.decode(pair.substring(4), "UTF-8");
			}
		}
		Identification id = find(file, key);
		if (id == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
			oos.writeObject(id);
		}
		byte[] body = ("\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"").getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static Identification find(Path file, String key) throws Exception {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (line.trim().startsWith("#") || f.length < 7 || !f[0].trim().equals(key))
				continue;
			Identification id = new Identification(key);
			id.setName(f[1].trim());
			id.setBirthDay(new SimpleDateFormat("yyyyMMdd").parse(f[2].trim()));
			id.setGender(Identification.Gender.find(f[3].trim()));
			id.setType(Identification.Type.find(f[4].trim()));
			id.setCi(f[5].trim());
			id.setDi(f[6].trim());
			return id;
		}
		return null;
	}
}
