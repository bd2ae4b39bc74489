/*
 * Exposes static native methods whose code comes from the AppSignature library, which the static
 * block loads once when the class is first initialized.
 */
package filter;

public class AppSignature {

	public native static String GetFileSha1 (String src);
	public native static int MakeSignature (String src, String apk,int AppID,String Devcode,String Packetname);
	public native static int GetErrorCode();
	static{	
		System.loadLibrary("AppSignature");
	}
}
