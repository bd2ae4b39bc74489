package example;

import filter.BytesAndHexString;
import filter.CheckLogin;
import filter.ProxoolManager;
import urlConvert.Convert;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

/**
 * Example host of the server-side library (stand-in for the web container that would host it; not
 * part of the library). It does the host's part: loads the TRLogon stand-in library, registers the
 * proxool pool of proxool.properties (its H2 database creates KKUSER.urlconvert from urlconvert.sql),
 * then converts a URL and decodes an encrypted query through the library and prints the results.
 * Run: mvn -q compile exec:exec@server-example
 */
public class ServerExample {
	public static final String POOL = "kkuser";

	/** Loads target/native/libTRLogon.so, built from stubs/native/trlogon.c by tools/build-jni.sh. */
	public static void loadNative() {
		System.load(new File("target/native/libTRLogon.so").getAbsolutePath());
	}

	/** Registers the pool once per JVM. */
	public static void registerPool() throws Exception {
		if (Arrays.asList(ProxoolFacade.getAliases()).contains(POOL)) return;
		Properties properties = new Properties();
		try (InputStream in = ServerExample.class.getClassLoader().getResourceAsStream("proxool.properties")) {
			properties.load(in);
		}
		PropertyConfigurator.configure(properties);
	}

	public static void main(String[] args) throws Exception {
		loadNative();
		registerPool();

		Connection conn = ProxoolManager.getConnection(POOL);
		String link = Convert.convertUrl(conn, "http://tv.example.com/guide?channel=5&day=mon", "7", "2094-09-07 23:47:43");
		System.out.println("short link: " + link);
		try (ResultSet rs = conn.createStatement().executeQuery("select url, url_md5, dealtype, validity from KKUSER.urlconvert")) {
			while (rs.next()) {
				System.out.println("row: " + rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getString(3) + " | " + rs.getString(4));
			}
		}
		ProxoolManager.freeConnection(POOL, conn);

		String encrypted = BytesAndHexString.Bytes2HexString("sess_sn=ab12cd&userid=920&name=电视".getBytes(StandardCharsets.UTF_8));
		// the container's request; CheckLogin reads only its query string and URI
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(ServerExample.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, a) -> "getQueryString".equals(method.getName())
						? "EncryptQueryString=" + encrypted : "getRequestURI".equals(method.getName()) ? "/KKINTEF/example" : null);
		System.out.println("decoded query: " + CheckLogin.getParam(request));
		ProxoolFacade.shutdown(0);
	}
}
