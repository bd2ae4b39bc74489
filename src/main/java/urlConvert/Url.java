package urlConvert;

/**
 * One row of KKUSER.urlconvert: the original URL, its MD5, the resource id it belongs to and its
 * validity.
 */
public class Url {
	/**
	 * All four values are kept as strings, validity too; nothing here checks their format.
	 */
	private String url;
	private String url_md5;
	private String dealtype;
	private String validity;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl_md5() {
		return url_md5;
	}

	public void setUrl_md5(String url_md5) {
		this.url_md5 = url_md5;
	}

	public String getDealtype() {
		return dealtype;
	}

	public void setDealtype(String dealtype) {
		this.dealtype = dealtype;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}
}
