package kr.or.jalrinia.auth;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 아이디 인증 요청 컴포넌트
 *
 */

@Component
public class IdentificationRequest {
	
	/** the classes that a serialized Identification is made of; no other class is read from a host's answer */
	private static final List<String> IDENTIFICATION_CLASSES = Arrays.asList(Identification.class.getName(),
			Identification.Gender.class.getName(), Identification.Type.class.getName(), Enum.class.getName(), Date.class.getName());
	
	public Identification call(String key, String host) throws Exception {
		Assert.notNull(key, "does not allow key is null!");
		ObjectInputStream ois = null;
		Identification identification = null;
		
		try {
			String body = connect(host, key);
			// A non-success status makes connect return an empty string, so decoding is skipped
			// and null is returned.
			if(body != null && !"".equals(body)) {
				byte[] serialized = Base64.getDecoder().decode(body.getBytes("UTF-8"));
				ois = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!IDENTIFICATION_CLASSES.contains(desc.getName()))
							throw new InvalidClassException(desc.getName(), "not part of an identification");
						return super.resolveClass(desc);
					}
				};
				// If the object read is not an Identification, the ClassCastException is caught
				// the same way and yields null.
				identification = (Identification) ois.readObject();
			}
		} catch (Exception e) {
			// any failure on this host yields no identification
		} finally {
			try {
				if (ois != null)
					ois.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return identification;
	}
	
	/**
	 * Hosts are tried in array order, and the loop stops at the first non-null result. An empty
	 * array returns null.
	 */
	public Identification call(String key, String... hosts) throws Exception {
		Assert.notNull(key, "does not allow key is null!");

		Identification id = null;
		for(String host : hosts) {
			id = call(key, host);
			if(id != null)break;
		}
		
		return id;
	}
	
	private String connect(String host, String key) throws Exception {
		HttpURLConnection http = null;
		OutputStream os = null;
		BufferedReader br = null;
		try {
			http = (HttpURLConnection) new URL(new StringBuilder("http://").append(host).append("/call").toString()).openConnection();
			http.setConnectTimeout(5000);
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			
			os = http.getOutputStream();
			// Sends the form body key=<URL-encoded key>.
			os.write(new StringBuilder("key=").append(URLEncoder.encode(key, "UTF-8")).toString().getBytes());
			os.flush();
			os.close();

			// getInputStream throws IOException for error statuses; call catches it and treats
			// that host as giving no result.
			br = new BufferedReader(new InputStreamReader(http.getInputStream()));
			if (http.getResponseCode() >= 200 && http.getResponseCode() < 400) {
				String line = null;
				StringBuilder result = new StringBuilder();
				while ((line = br.readLine()) != null) {
					result.append(line);
				}
				// strip the enclosing quote characters of the response
				return result.substring(1, result.length() - 1);
			}
			return "";
		} finally {
			try {
				if (os != null)
					os.close();
				if (br != null)
					br.close();
				if (http != null)
					http.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
