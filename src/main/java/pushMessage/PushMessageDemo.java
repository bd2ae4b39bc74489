/*
 * Runnable example that fills a Message with sample values for two user ids, pushes it to a local
 * MessageAgent endpoint, and prints the returned code. Any exception is printed and not rethrown.
 */
package pushMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushMessageDemo {

	public static void main(String[] args) {

		try {
			// The start time uses the same "yyyy-MM-dd HH:mm:ss" pattern as the literal expiration
			// date below.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String starttime = sdf.format(new Date());
			Message message = new Message();
			message.setSendBussiness("superadmin");//测试
			message.setBusinessid(0);//业务ID
			message.setBusinesstype(0);
			message.setPushmode(0);
			message.setOwnertype(1);
			message.setPlatformid(37);
			message.setProvince(0);
			message.setSender("");
			message.setTitle("消息中心推送");
			message.setContext("消息中心推送测试");
			message.setStarttime(starttime);
			message.setExpiration_date("2094-09-07 23:47:43");
			message.setWeight(0);
			List<Integer> userids = new ArrayList<Integer>();
			userids.add(920);
			userids.add(123);
			message.setUserids(userids);;
			// result is -1 for a non-200 reply; otherwise it is the service's errorcode.
			int result = message.push("http://127.0.0.1:8080/MessageAgent/pushmessage");
			System.out.println("result==="+result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
