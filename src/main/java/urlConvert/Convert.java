/*
 * Stores a URL record keyed by the MD5 of the original URL, then returns a redirect URL that
 * carries that hash.
 */
package urlConvert;

import filter.MD5Util;
import filter.StringUtil;

import java.sql.Connection;

public class Convert {
	public static String convertUrl(Connection conn,String oriUrl,String resourceid,String validity) throws Exception{
		Url url = new Url();
		String url_md5=MD5Util.MD5(oriUrl);
		url.setUrl(oriUrl);
		url.setDealtype(resourceid);
		url.setUrl_md5(url_md5);
		url.setValidity(validity);
		UrlConvertDao dao=new UrlConvertDao(conn);
		dao.createUrl(url);
		// The hash is the only parameter in the returned URL.
		String convertUrl=StringUtil.getSpPropeurl("convertserver")+"/KKINTEF/urlconvert/UrlConvert?url="+url_md5;
		return convertUrl;
	}
}
