/*
 * Builds a push-message request, sends it to a given URL as a JSON POST, and returns the service's
 * result code. Callers fill the fields through the setters, then call push. push turns every
 * getter-backed property into a JSON key of the same name and posts the JSON text as UTF-8. It
 * returns -1 for any status other than 200; otherwise it returns the integer "errorcode" read from
 * the response body. Network and parse exceptions are passed on to the caller.
 */
package pushMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Message {

	private String sendBussiness;//消息发送方系统标识码
	
	private Integer messageid;//消息ID
	private Integer pushmode;//消息推送方式
	private Integer ownertype;//用户类型
	private Integer province;//省份编码
	private Integer platformid;//平台标识ID
	private Integer passportcondition;//是否行业用户消息
	private Integer passportcreate;//是否行业用户消息(区分开通行业用户版)
	private Integer notifytype;//通知类型
	private Integer businessid;//业务ID
	private Integer businesstype;// 业务类型
	private String title;//标题
	private String context;//内容
	private String sender;//发送人
	private Integer linktype;//链接类型(0无,1H5,2推荐位playid,3推荐位type)
	private String linkcontent;//链接内容：链接类型为H5存放H5地址
	private String linkurl;//图片
	private String starttime;//开始时间
	private String expiration_date;//过期时间
	private Date create_date;//推送时间
	private Integer weight;//权重
	/**
	 * The setter stores the caller's list itself, so later changes to that list show up in the
	 * next push; it is sent as a JSON array of ids.
	 */
	private List<Integer> userids;//接收用户ID
	
	
	public String getSendBussiness() {
		return sendBussiness;
	}

	public void setSendBussiness(String sendBussiness) {
		this.sendBussiness = sendBussiness;
	}

	
	public Integer getMessageid() {
		return messageid;
	}

	public void setMessageid(Integer messageid) {
		this.messageid = messageid;
	}

	
	public Integer getPushmode() {
		return pushmode;
	}

	public void setPushmode(Integer pushmode) {
		this.pushmode = pushmode;
	}

	public Integer getOwnertype() {
		return ownertype;
	}

	public void setOwnertype(Integer ownertype) {
		this.ownertype = ownertype;
	}

	public Integer getProvince() {
		return province;
	}

	public void setProvince(Integer province) {
		this.province = province;
	}

	public Integer getPlatformid() {
		return platformid;
	}

	public void setPlatformid(Integer platformid) {
		this.platformid = platformid;
	}

	public Integer getPassportcondition() {
		return passportcondition;
	}

	public void setPassportcondition(Integer passportcondition) {
		this.passportcondition = passportcondition;
	}

	public Integer getPassportcreate() {
		return passportcreate;
	}

	public void setPassportcreate(Integer passportcreate) {
		this.passportcreate = passportcreate;
	}

	public Integer getNotifytype() {
		return notifytype;
	}

	public void setNotifytype(Integer notifytype) {
		this.notifytype = notifytype;
	}

	
	public Integer getBusinessid() {
		return businessid;
	}

	public void setBusinessid(Integer businessid) {
		this.businessid = businessid;
	}

	public Integer getBusinesstype() {
		return businesstype;
	}

	public void setBusinesstype(Integer businesstype) {
		this.businesstype = businesstype;
	}

	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Integer getLinktype() {
		return linktype;
	}

	public void setLinktype(Integer linktype) {
		this.linktype = linktype;
	}

	public String getLinkcontent() {
		return linkcontent;
	}

	public void setLinkcontent(String linkcontent) {
		this.linkcontent = linkcontent;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(String expiration_date) {
		this.expiration_date = expiration_date;
	}

	public Date getCreate_date() {
		return create_date;
	}

	public void setCreate_date(Date create_date) {
		this.create_date = create_date;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public List<Integer> getUserids() {
		return userids;
	}

	public void setUserids(List<Integer> userids) {
		this.userids = userids;
	}
	/**
	 * Sends one request per call and reports -1 or the body's errorcode. For example, a 200 reply
	 * of {"errorcode":0} returns 0, while a 500 reply returns -1 without reading the code.
	 */
	public int push(String urlstr) throws Exception {
		int result = -1;
		// The JSON keys come from the getter names, so getExpiration_date produces
		// "expiration_date" and getSendBussiness produces "sendBussiness".
		JSONObject message_json = (JSONObject) JSONObject.toJSON(this);
		System.out.println("message_json==="+message_json.toJSONString());
		// A new client is built per call and its connection manager is shut down when the call ends.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httpost = new HttpPost(urlstr);
		// The body is exactly the logged JSON text, encoded as UTF-8.
		StringEntity se = new StringEntity(
				message_json.toJSONString(),
				"UTF-8");
		httpost.setEntity(se);
		
		try {
			HttpResponse response = httpclient.execute(httpost);
			// These defaults stay null and 0 when the response carries no entity, and they are
			// logged that way.
			String content = null;
			long len = 0;
		
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The length is -1 when the server gives no Content-Length, for example with a
				// chunked reply.
				len = entity.getContentLength();
				content = EntityUtils.toString(entity, "UTF-8");
				// Reading the entity fully lets its connection be released before the manager
				// shuts down.
				EntityUtils.consume(entity);
			}
		
			System.out.println("请求地址: " + httpost.getURI());
			System.out.println("响应状态: " + response.getStatusLine());
			System.out.println("响应长度: " + len);
			System.out.println("响应内容: "+content);
			// Only an exact 200 counts as success; any other status, including other 2xx codes,
			// maps to -1.
			if(response.getStatusLine().getStatusCode()!=200){
				result=-1;
			}else{
				JSONObject json_result=JSONObject.parseObject(content);
				result=json_result.getIntValue("errorcode");
			}
			// Returning from inside the try still runs the finally block, so the client is shut
			// down on both the return path and the exception path.
			return result;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

}
