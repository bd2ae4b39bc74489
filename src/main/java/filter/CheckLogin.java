/*
 * Turns an encrypted query string into a map of plain parameters. The encrypted value comes from
 * the raw query string or a request parameter (GET), or from a multipart form field (POST). The
 * native TRLogon.GetParameter decrypts it, and the resulting key=value text is split on '&'. When
 * the value is missing, or the multipart body cannot be parsed, the methods throw
 * SelnolixException with UnlawfullyException. The POST variant also stores the uploaded AttachFile
 * stream in the same map.
 */
package filter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CheckLogin {
	public static HashMap getParam(HttpServletRequest request) throws SelnolixException{		
		String EncryptQueryString = "";
		if(request.getQueryString()!=null){
			// Every occurrence of the literal text "EncryptQueryString=" is removed, and whatever
			// remains of the query string is taken as the encrypted value.
			EncryptQueryString = request.getQueryString().replaceAll("EncryptQueryString=", "");
		}
		// The request parameter is read only when there is no query string or nothing is left
		// after the removal. It can return null, which the check below catches.
		if(EncryptQueryString.equals("")){
    		EncryptQueryString = request.getParameter("EncryptQueryString");
    	}
		System.out.println("加密URL===============>"+EncryptQueryString);
    	if (EncryptQueryString == null || EncryptQueryString.equals("")){
    		System.out.println("获取URL地址失败");
    		throw new SelnolixException(ErrorNumber.UnlawfullyException);
    	}
		String strURL = TRLogon.GetParameter(EncryptQueryString);			    	     	
    	// Each value is replaced by *** so only keys are printed; for example, "a=1&b=2" prints as
    	// "a=***&b=***".
    	System.out.println("明文URL===============>"+strURL.replaceAll("=[^&]*", "=***"));
    	// An empty plaintext splits into one empty element, which has no '=' and is dropped, so
    	// the map comes back empty.
    	String[] queryParams = strURL.split("&");
    	HashMap param = new HashMap();    	
    	if(queryParams.length > 0){
    		for (int i = 0; i < queryParams.length; i++) {
				// A pair is split at its first '=', so a value may hold '=' or be empty; a pair
				// without '=' is dropped, and a repeated key keeps its last value.
				String[] params = queryParams[i].split("=", 2);
					if(params.length == 2){
						param.put(params[0], params[1]);
					}
			}
    	}
    	String interfaceName = request.getRequestURI();
    	System.out.println("[Interface Search:"+interfaceName+"]");
    	return param;
	}
	
    /**
     * 采用post提交方式时，解析参数
     * @param request
     * @return
     */
	@SuppressWarnings({ "static-access", "unchecked" })
	public static HashMap getIOStreamParam(HttpServletRequest request) throws SelnolixException{
    	 //采用POST提交时，数据放在流中获取
    	Logger logger = Logger.getLogger("CheckLogin");
    	logger.debug("采用POST新规则解析EncryptQueryString参数值");
       	DiskFileItemFactory factory = new DiskFileItemFactory();//为该请求创建一个DiskFileItemFactory对象
        
       	ServletFileUpload upload=new ServletFileUpload(factory);  // 解析器
    	       
    	List items;
    	String EncryptQueryString="";
    	HashMap param = new HashMap();  
		try {
			 // parseRequest reads the whole multipart body. A request that is not multipart, or
			 // any error while reading fields or opening the attachment stream, is reported as
			 // UnlawfullyException.
			 items = upload.parseRequest(request);        	 
        	 for(Iterator iter = items.iterator(); iter.hasNext();)
        	 {
	        	    FileItem item = (FileItem) iter.next();        	                     
	        	    
	        	    if("EncryptQueryString".equals(item.getFieldName()))
	        	    {	        	           	    		        
	        		      // If the field appears more than once, the last occurrence wins.
	        		      EncryptQueryString=item.getString();	        	            
	        	    }
	        	    else if("AttachFile".equals(item.getFieldName()))                            
	        	    {   
	        	    	InputStream file = item.getInputStream();
	        	    	// The open stream goes to the caller, who must close it. Decrypted pairs
	        	    	// are added afterwards, so a decrypted key named AttachFile would replace
	        	    	// this entry.
	        	    	param.put("AttachFile", file);
					}
	        }
		} catch (Exception e) {
			throw new SelnolixException(ErrorNumber.UnlawfullyException);
		}           	    
		 logger.debug("NEW POST--NEW EncryptQueryString值="+EncryptQueryString);
		
    	System.out.println("加密URL===============>"+EncryptQueryString);
    	if (EncryptQueryString == null || EncryptQueryString.equals("")){
    		System.out.println("获取URL地址失败");
    		// The attachment stream, if one was stored, is closed before the exception leaves,
    		// because no caller will receive the map.
    		IOUtils.closeQuietly((InputStream) param.get("AttachFile"));
    		throw new SelnolixException(ErrorNumber.UnlawfullyException);
    	}
		String strURL = TRLogon.GetParameter(EncryptQueryString);			    	     	
    	System.out.println("明文URL===============>"+strURL.replaceAll("=[^&]*", "=***"));
    	String[] queryParams = strURL.split("&");
    	if(queryParams.length > 0){
    		for (int i = 0; i < queryParams.length; i++) {
				String[] params = queryParams[i].split("=", 2);
					if(params.length == 2){
						param.put(params[0], params[1]);
					}
			}
    	}
    	String interfaceName = request.getRequestURI();
    	System.out.println("[Interface Search:"+interfaceName+"]");
    	return param;
    }
}
