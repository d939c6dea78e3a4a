/*
 * Boots the dispatcher context from the web app's XML configuration over a mock servlet context
 * and drives the identification pages through MockMvc, while a small HTTP server on loopback
 * answers the requests to /call. The server starts once before all tests and stops after them.
 * Each test builds its own application with its own knia.id.host list, read after the server has
 * its port. The server answers with a serialized Identification, an object of another class, or a
 * 404, so the tests can check the page script, the session attribute and which host is asked.
 */
package kr.or.jalrinia.auth;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.sun.net.httpserver.HttpServer;

/**
 * The web.xml dispatcher context over a MockServletContext, asking a small identification host on loopback.
 */
public class IdentificationControllerTest {

	private static HttpServer host;

	@BeforeClass
	public static void startHost() throws Exception {
		// Port 0 lets the system pick a free port; hostAddress reads it back, so the tests never
		// depend on a fixed port.
		host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		host.createContext("/call", exchange -> {
			String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			Identification id = new Identification("known key");
			id.setName("홍길동");
			// Matches the form-encoded body, where a space arrives as '+': k=known key yields
			// key=known+key and gets the Identification, key=other+class gets an OtherClass, and
			// any other body gets a 404.
			Serializable answered = "key=known+key".equals(body) ? id : "key=other+class".equals(body) ? new OtherClass() : null;
			if (answered == null) {
				// Length -1 sends the 404 with no body, which the tests below expect the page to
				// show as 'noentry'.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
				oos.writeObject(answered);
			}
			// The reply is the Base64 of the Java serialization wrapped in double quotes.
			byte[] answer = ("\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		host.start();
	}

	/** An answer of another class than Identification; it notes when it is read back. */
	static class OtherClass implements Serializable {
		/**
		 * Static, so it outlives the request; readObject sets it only if the app actually
		 * deserializes such an answer, and the first test asserts that never happens.
		 */
		static boolean read;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			read = true;
		}
	}

	@AfterClass
	public static void stopHost() {
		host.stop(0);
	}

	/**
	 * Builds a fresh context on each call so every test can pass its own knia.id.host value;
	 * refresh() loads the beans and must run before MockMvc is built on the context.
	 */
	private static MockMvc app(String hosts) {
		MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		servletContext.addInitParameter("knia.id.host", hosts);
		XmlWebApplicationContext context = new XmlWebApplicationContext();
		context.setServletContext(servletContext);
		context.setConfigLocation("/WEB-INF/dispatcher-servlet.xml");
		context.refresh();
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	private static String hostAddress() {
		return "localhost:" + host.getAddress().getPort();
	}

	@Test
	public void handsOverTheIdentificationOnEachPath() throws Exception {
		MockMvc mvc = app(hostAddress());
		// The same handler is expected behind the plain path and behind the .knia and .do
		// suffixes.
		for (String path : new String[] { "/identification/generate", "/identification/generate.knia", "/identification/generate.do" }) {
			Identification id = (Identification) mvc.perform(get(path).param("k", "known key"))
					.andExpect(content().string(containsString("opener.identify.fn()")))
					.andReturn().getRequest().getSession().getAttribute(Identification.SESSION_NAME);
			assertEquals("홍길동", id.getName());
		}
		// A key the host answers with 404 must show 'noentry' and leave no Identification in the
		// session.
		mvc.perform(get("/identification/generate").param("k", "other key"))
				.andExpect(content().string(containsString("opener.identify.error('noentry')")))
				.andExpect(request().sessionAttribute(Identification.SESSION_NAME, nullValue()));
		// Without the k parameter the page shows 'unknown' instead.
		mvc.perform(get("/identification/generate"))
				.andExpect(content().string(containsString("opener.identify.error('unknown')")));
		mvc.perform(get("/identification/generate").param("k", "other class"))
				.andExpect(content().string(containsString("opener.identify.error('noentry')")));
		assertFalse("an answer of another class was deserialized", OtherClass.read);
	}

	@Test
	public void asksTheNextHostWhenOneDoesNotAnswer() throws Exception {
		int closedPort;
		// Opening and then closing a ServerSocket yields a port with nothing listening on it, so a
		// connection there fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Spaces, a comma, a pipe and a newline surround the two addresses; success means the list
		// is split and trimmed and the second host is asked after the first fails.
		app(" localhost:" + closedPort + " ,| " + hostAddress() + "\n").perform(get("/identification/generate.do").param("k", "known key"))
				.andExpect(content().string(containsString("opener.identify.fn()")));
	}

	@Test
	public void answersNoEntryWithoutHosts() throws Exception {
		// An empty host list leaves no host to ask, so even a known key ends in 'noentry'.
		app("").perform(get("/identification/generate").param("k", "known key"))
				.andExpect(content().string(containsString("opener.identify.error('noentry')")));
	}
}
