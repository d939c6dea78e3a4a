/*
 * Serves the popup endpoint that finishes an identity check. It asks the configured hosts for the
 * identification stored under the request's key, keeps any result in the session, and answers with
 * a small HTML page that reports the outcome to the opener window. setup must run first, because
 * generate passes hosts straight to the request component.
 */
package kr.or.jalrinia.auth;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 아이디 인증 컨트롤러 (시작 요청 → 결과 데이터 수집)
 */
@Controller
public class IdentificationController {

    @Autowired
    private ServletContext application;
	@Autowired
	private IdentificationRequest idreq;
	
	private String[] hosts = null;
	
	/**
	 * Splits the knia.id.host init parameter on commas, pipes or whitespace and drops empty
	 * pieces, so "a, b|c" yields [a, b, c]. A missing or blank parameter leaves an empty array, so
	 * no host is tried and generate reports noentry.
	 */
	@PostConstruct
	public void setup() {
		String hostString = application.getInitParameter("knia.id.host");
		List<String> hostList = new ArrayList<String>();
		if(hostString != null && !"".equals(hostString.trim())) {
			hosts = hostString.split("[,\\|\\s]");
			for(int i = 0 ; i < hosts.length ; i ++) {
				String host = hosts[i].trim();
				if(!"".equals(host))
					hostList.add(host);
			}
		}
		
		hosts = hostList.toArray(new String[0]);
	}

	@RequestMapping({ "/identification/generate", "/identification/generate.knia", "/identification/generate.do" })
	public void generate(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
		// A missing k parameter fails the null assertion in call, and the generic catch turns that
		// into error('unknown').
		String key = request.getParameter("k");
		// __SCRIPT__ is replaced by exactly one call on opener.identify. Without an opener the
		// page shows an alert and closes itself.
		String content = "<!doctype html><html><head><meta charset='utf-8'></head><body><script>if(opener&&opener.identify){opener.identify.__SCRIPT__}else{alert('비정상적인 접근 또는 사용중인 브라우저의 오류입니다.')};close();</script></body></html>";
		
		OutputStream os = response.getOutputStream();
		
		try {
			Identification id = idreq.call(key, hosts);

			if(id != null) {
				session.setAttribute(Identification.SESSION_NAME, id);
				
				content = content.replace("__SCRIPT__", "fn()");
			} else {
				content = content.replace("__SCRIPT__", "error('noentry')");
			}
		} catch(IOException ioe) {
			content = content.replace("__SCRIPT__", "error('connect')");
		} catch(Exception e) {
			content = content.replace("__SCRIPT__", "error('unknown')");
		} finally {
			byte[] bytes = content.getBytes("UTF-8");
			response.addHeader("Access-Control-Allow-Origin", "*");
			response.setContentLength(bytes.length);
			response.setContentType("text/html; charset=utf-8");
			os.write(bytes);
			os.flush();
			os.close();
		}
	}
}
