/*
 * Hashes strings with MD5 and renders the 16-byte digest as 32 hex characters. Both MD5Encode
 * overloads produce lowercase through the byteToHexString lookup, while MD5 builds uppercase with
 * its own table. Text becomes bytes through the platform default charset, unless a charset name is
 * passed to the two-argument MD5Encode. Any exception, including a null input, is caught and
 * yields null.
 */
package filter;

import java.security.MessageDigest;

public class MD5Util {
  
  private static final String[] hexDigits = {
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c",
    "d", "e", "f" };
  
  private static String byteArrayToHexString(byte[] b) {
    StringBuffer resultSb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      resultSb.append(byteToHexString(b[i]));
    }
    return resultSb.toString();
  }
  
  private static String byteToHexString(byte b) {
    // Widening a byte keeps its sign, so adding 256 maps -128..-1 onto 128..255; for example, -1
    // becomes 255, giving d1 = 15 and d2 = 15, which is "ff".
    int n = b;
    if (n < 0) {
      n = 256 + n;
    }
    int d1 = n / 16;
    int d2 = n % 16;
    return hexDigits[d1] + hexDigits[d2];
  }
  
/**
 * An empty or null charset uses the platform default; an unknown charset or null pwd is swallowed
 * and gives null.
 */
public static String MD5Encode(String pwd, String charsetname){
	  String resultString = null;
	  try {
	      resultString = new String(pwd);
	      MessageDigest md = MessageDigest.getInstance("MD5");
	      if (charsetname == null || "".equals(charsetname)) {
	    	  resultString = byteArrayToHexString(md.digest(resultString.getBytes()));
	      } else {
	    	  byte[] bInp = pwd.getBytes(charsetname);
	    	  resultString = byteArrayToHexString(md.digest(bInp));
	      }
	    }
	    catch (Exception ex) {
	    	resultString = null;
	    }
	    return resultString;
  }
  
  public static String MD5Encode(String pwd) {
	    String resultString = null;
	    try {
	      resultString = new String(pwd);
	      MessageDigest md = MessageDigest.getInstance("MD5");
	      // The platform default charset is used here, so non-ASCII input can hash differently on
	      // servers with different defaults.
	      resultString = byteArrayToHexString(md.digest(resultString.getBytes()));
	    }
	    catch (Exception ex) {
	    	
	    }
	    return resultString;
  }
  
  public static final String MD5(String s) {
	    char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
         '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D','E', 'F' };
	    try {
	        byte[] btInput = s.getBytes();
	        // 获得 MD5 摘要算法的 MessageDigest 对象
	        MessageDigest mdInst = MessageDigest.getInstance("MD5");
	        // 使用指定的字节更新摘要
	        mdInst.update(btInput);
	        // 获得密文
	        byte[] md = mdInst.digest();
	        // 把密文转换成十六进制的字符串形式
	        
	        int j = md.length;
	        // Each digest byte yields two characters, so 16 bytes fill 32 chars.
	        char str[] = new char[j * 2];
	        int k = 0;
	        for (int i = 0; i < j; i++) {
	            byte byte0 = md[i];
	            // The byte is sign-extended to int before >>>, so the & 0xf is still needed; for
	            // example, (byte)0x9C gives '9' and then 'C'.
	            str[k++] = hexDigits[byte0 >>> 4 & 0xf];
	            str[k++] = hexDigits[byte0 & 0xf];
	        }
	        return new String(str);
	        
	    } catch (Exception e) {
	        return null;
	    }
	  }
  public static final String getStr(String url,String type1,String type2){
	  return null;
  }
}
