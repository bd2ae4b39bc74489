/*
 * Helpers for requests, responses and configuration. It copies request parameters into a map,
 * writes a fixed error XML reply, adds doubles through BigDecimal, and reads settings either
 * through PropertiesUtil or from config_tools.properties on the classpath. The local properties
 * are loaded on the first getContentByKey call into the public static prop_local and reused after
 * that.
 */
package filter;

import SelnolixUtils.PropertiesUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class StringUtil {	
	
	public static HashMap<String,String> getParameter(HttpServletRequest request) throws UnsupportedEncodingException
	{
		HashMap<String,String> p = new HashMap<String,String>();
		Enumeration<?> names = request.getParameterNames();
		while (names.hasMoreElements())
		{			
			String key = names.nextElement().toString();
			// For a name with several values, getParameter returns only the first one.
			String value = request.getParameter(key);
			// The container has already decoded the value, so it is kept as it is.
			p.put(key, value);
		}
		return p;
	}
	
	public static String isNull(Object param){
		// Null becomes "", so callers can call string methods on the result without a null check.
		return param != null ? param.toString() : "";
	}
	
	public static boolean isInt(String param)
	{
		try
		{
			// Null, blank, or values outside the int range fail; for example, "2147483648" returns
			// false.
			Integer.parseInt(param);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	public static void ErrorXml(HttpServletResponse response, String cmd, String errorno)
	{
		// A non-numeric code is replaced by "2000", so the errorno element always holds integer
		// text.
		if (!isInt(errorno)) errorno = ErrorNumber.UnkownException;
		try {
				Document doc = DocumentHelper.createDocument();
				PrintWriter out = response.getWriter();
				Element root = doc.addElement("result");
				// The reply has the form
				// <result><cmd>…</cmd><successful>no</successful><errorno>…</errorno></result>.
				root.addElement("cmd").addText(cmd);
				root.addElement("successful").addText("no");
				root.addElement("errorno").addText(errorno);	
				
				out.println(doc.asXML());
				out.flush();
				// Closing the writer ends the response body, so nothing more can be written to it
				// afterwards.
				out.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	public static String getSpPropeurl(String key) {	          
	       return PropertiesUtil.getConfigValue(key); 	           
	}
	
	public static String getSpxmlurl(String key){
		return null;
	}
	
	public static double add(double v1,double v2){
		// Double.toString gives the shortest decimal form, so adding 0.1 and 0.2 returns 0.3
		// instead of 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}
	
	public static Properties prop_local;
	private static void initPropertiesForLocal() {
		InputStream is = null;
		try {
			// prop_local is assigned before load runs. If the resource is missing or unreadable,
			// it stays as an empty set, and later calls neither retry nor find any key.
			if (prop_local == null) {
				is = StringUtil.class.getClassLoader().getResourceAsStream(
						"config_tools.properties");
				prop_local = new Properties();
				prop_local.load(is);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getContentByKey(String key){
		try {
			initPropertiesForLocal();
			if (prop_local != null){
				// A key that is not present gives null, the same as a loading failure.
				return prop_local.getProperty(key);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
