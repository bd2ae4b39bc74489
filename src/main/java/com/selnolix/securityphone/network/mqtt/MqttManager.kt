/*
 * Keeps one MQTT client for the app, and publishes small notices to per-device topics on a broker.
 * connect() first fetches the broker address through getMqttUrl(), which calls connect() again
 * once the address is set. That second pass builds the client with its callback and opens the link
 * on an IO coroutine. Once the link is up, connectComplete subscribes to this user's topic tree
 * and sends the topics that pushMessage queued while offline. The object's mClient, isConnected,
 * mqttUrl and pending-topic deque hold all of this state.
 */
package com.selnolix.securityphone.network.mqtt

import android.util.Log
import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.network.response.MqttResponse
import com.selnolix.securityphone.network.service.MqttService
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.support.ktxRunOnBgSingle
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.Util
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.greenrobot.eventbus.EventBus

/**
 * The scope's context is Dispatchers.Main, so a bare launch here runs on main. mqttConnect,
 * disconnect and the drain in connectComplete pass IO instead.
 */
object MqttManager:CoroutineScope {
    private const val TOPIC_IN_CHANNEL = "/in_channel"
    private const val TOPIC_INCHANNEL_SEEU = "/in_channel_seeu"

    //debug
    private const val URL_DEBUG = "tcp://debug.mqtt.example:1883"

    //releas
    private const val URL_RELEASE = "tcp://release.mqtt.example:1883"
    /**
     * Every topic here starts with this prefix, followed by a user openId or a device sn.
     */
    private const val BASE_TOPIC = "security_camera/"
    //订阅的消息监听主题
    internal val SUBSCRIBE_TOPIC
        get() = BASE_TOPIC + UserPreference.openId + "/tvInfo/#"
    /**
     * The mic topics are appended after BASE_TOPIC + sn, e.g. sn "A1" with needMic true gives
     * "security_camera/A1/mic_necessary".
     */
    private const val TOPIC_MIC_NEEDED = "/mic_necessary"
    private const val TOPIC_MIC_NEEDLESS = "/mic_unnecessary"

    /**
     * Stays null until the broker address is known, and is replaced by each connect() call that
     * gets past its guards.
     */
    private var mClient: MqttClient? = null
    /**
     * Set true only in connectComplete and false only in disconnect; connectionLost leaves it
     * true, so after a drop reconnect() takes its second branch and asks the client itself.
     */
    private var isConnected = false
    private const val USER_NAME = "admin"
    /**
     * Topics whose publish was asked for while the client was down, sent in FIFO order from
     * connectComplete; duplicates are kept.
     */
    private val pushMessageList = ConcurrentLinkedDeque<String>()
    private const val PASSWORD = "password"//mqtt验证密码
    /**
     * Empty means the address is not fetched yet; connect() and getMqttUrl check this to choose
     * their path.
     */
    private var mqttUrl = ""

    /**
     * The same options object is reused on every connect. With automatic reconnect, paho restores
     * the link itself and calls connectComplete with reconnect true.
     */
    internal val mOptions by lazy {
        MqttConnectOptions().apply {
            isAutomaticReconnect = true
            isCleanSession = true
            userName = USER_NAME
            password = PASSWORD.toCharArray()
        }
    }
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * Without an address this only starts the fetch and returns; the fetch's onNext calls back in
     * for the real connect.
     */
    fun connect() {
        if (mqttUrl == "") {
            getMqttUrl()
        } else {
            // A negative openId means no user, and isConnected stops a second client from
            // replacing a live one.
            if (UserPreference.openId < 0 || isConnected) {
                Log.i(
                    "kcq",
                    "MqttManager-connect-no connect-isConnected:$isConnected-UID${UserPreference.openId}"
                )
                return
            }
            if (mClient?.isConnected == true) return
            // The client id is the base topic, the openId and the Android id, e.g. openId 7 gives
            // "security_camera/7/<androidId>", so each phone of a user gets its own id.
            mClient = MqttClient(
                mqttUrl,
                BASE_TOPIC+
                        "${UserPreference.openId}/"+
                        Util.getAndroidId (NRtcApplication.global), MemoryPersistence()
            ).also {
                it.setCallback(object : MqttCallbackExtended {
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        isConnected = true
                        Log.e("rayman", "connectComplete-mqtt连接成功")
                        Log.i(
                            "kcq",
                            "MqttManager-connectComplete-mqtt连接成功-reconnect:$reconnect-hashCode:${hashCode()}"
                        )
                        // Runs on every connect and automatic reconnect, since a clean session
                        // drops the broker's record of subscriptions.
                        subscribeTopic()
                        //发布缓存中的消息
                        MainScope().launch(Dispatchers.IO) {
                            while (!pushMessageList.isEmpty()) {
                                pushMessageList.poll()?.run {
                                    KkLog.d("kcq","MqttManager-popMessage-msg:$this")
                                    pushMessage(this, null)
                                }
                                delay(100)
                            }
                        }
                    }

                    // Only logs; the listener passed in subscribeTopic handles this app's topics.
                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        Log.e("rayman", "messageArrived-消息接收：" + message)
                        Log.i("kcq", "MqttManager-messageArrived-")
                    }

                    override fun connectionLost(cause: Throwable?) {
                        Log.e("rayman", "connectionLost->${cause?.message}")
                        Log.i("kcq", "MqttManager-connectionLost-hashCode:${hashCode()}-cause-$cause"+
                        "message:${cause?.message}")
                    }

                    // token.topics may be null or empty, and first() throws on an empty array; the
                    // catch keeps the log line from failing the callback.
                    override fun deliveryComplete(token: IMqttDeliveryToken?) {
                        try {
                            KkLog.d("kcq","MqttManager-deliveryComplete-deliveryComplete," +
                                    "messageId:${token?.messageId},topic:${token?.topics?.first()}")
                        } catch (e: Exception) {
                        }
                    }

                })
            }
            mqttConnect()
        }
    }

    fun getMqttUrl() {
        MqttService.mqttInfo().subscribe(object : Observer<MqttResponse> {
            override fun onSubscribe(d: Disposable) {}

            override fun onNext(t: MqttResponse) {
                // connect() may ask again before the first answer: only the first makes a client,
                // as a second one under the same id would keep pushing it off the broker.
                if (mqttUrl != "") return
                mqttUrl = t.obj.addr
                connect()
            }

            override fun onError(e: Throwable) {
                Log.d("kcq", "getMqttUrl-onError: ${e.message}")
            }

            override fun onComplete() {}

        })
    }

    /**
     * Before the first connectComplete a fresh connect is tried. After it, paho's reconnect is
     * asked only while logged in and while the client reports down. Exceptions and Errors are only
     * logged.
     */
    fun reconnect() {
        when {
            !isConnected -> mqttConnect()
            mClient?.isConnected != true && DataCache.isLogin -> {
                try {
                    mClient?.reconnect()
                } catch (e: MqttException) {
                    KkLog.d("kcq","MqttManager-reconnect-MqttExceptionError:${e.message}")
                } catch (e: Exception) {
                    KkLog.d("kcq","MqttManager-reconnect-ExceptionError:${e.message}")
                } catch (e: Error) {
                    KkLog.d("kcq","MqttManager-reconnect-Error:${e.message}")
                }
            }
        }
    }

    /**
     * connect blocks until the broker answers or fails, so it runs on IO. Failures are only
     * logged, no callback is told, and queued topics wait for a later connect.
     */
    private fun mqttConnect() {
        launch(Dispatchers.IO) {
            try {
                mClient?.connect(mOptions)//连接失败会异常
            } catch (e: MqttException) {
                e.printStackTrace()
                Log.i("kcq","MqttManager-connect-MqttException-"+e.reasonCode+",cause:"+  e.cause)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("kcq","MqttManager-connect-Exception-" +e)
            } finally {
                Log.i("kcq","MqttManager-connect-finally")
            }
        }
    }

    /**
     * Subscribes at QoS 1 to SUBSCRIBE_TOPIC, where "#" matches any depth below tvInfo.
     */
    fun subscribeTopic() {
        try {
            if(mClient == null){
                Log.i("kcq","MqttManager-subscribeTopic-client is null")
            }
            Log.i("kcq","MqttManager-subscribeTopic-topic-"+SUBSCRIBE_TOPIC)
            mClient?.subscribe(SUBSCRIBE_TOPIC,1, IMqttMessageListener { topic, message ->
                Log.e("kcq", "Mqtt接收到一个消息，topic：$topic, message:$message,id:" + message.id)
                Log.i("kcq","MqttManager-subscribeTopic-subtopic:"+SUBSCRIBE_TOPIC.substringBeforeLast("/"))
                // Example: openId 7 gives "security_camera/7/tvInfo/#", whose prefix is
                // "security_camera/7/tvInfo"; the topic "security_camera/7/tvInfo/SN9" passes and
                // gives sn "SN9".
                if(topic.startsWith(SUBSCRIBE_TOPIC.substringBeforeLast("/"))){
                    val sn =  topic.substringAfterLast("/")
                    Log.i("kcq","MqttManager-subscribeTopic-getSN:"+sn)
                    EventBus.getDefault().post(MQTTEvent(message.toString(), sn))
                }else{
                    Log.i("kcq","MqttManager-subscribeTopic-not match")
                }
            })
        } catch (e: MqttException) {
            Log.i("kcq","MqttManager-subscribeTopic-exception")
            e.printStackTrace()
        }
    }

    /**
     * 主动推入mqtt消息
     **/
    private fun pushInChannelMessage(sn: String, topic: String, callback: MqttCallback?) {
        // A missing client starts the connect path, and an existing one is nudged to reconnect. If
        // the link is still down, the publish below queues the topic for connectComplete.
        if (mClient == null) connect() else reconnect()
        Log.e("rayman", "pushInChannelMessage----$sn")
        pushMessage(topic, callback)
    }

    fun pushInNetEaseChannelMessage(sn: String, callback: MqttCallback?) =
        pushInChannelMessage(sn, BASE_TOPIC + sn + TOPIC_IN_CHANNEL, callback)

    fun pushInSeeUChannelMessage(sn: String, callback: MqttCallback?) =
        pushInChannelMessage(sn, BASE_TOPIC + sn + TOPIC_INCHANNEL_SEEU, callback)

    fun pushMicMessage(sn: String, needMic: Boolean, callback: MqttCallback? = null) {
        // Wrapped in ktxRunOnBgSingle, while the in-channel pushes run on the caller's thread.
        ktxRunOnBgSingle {
            if (mClient == null) connect() else reconnect()
            val topic = if (needMic) TOPIC_MIC_NEEDED else TOPIC_MIC_NEEDLESS
            Log.e("kcq", "pushMicMessage----$sn--mic:$needMic")
            pushMessage(BASE_TOPIC + sn + topic, callback)
        }
    }

    fun disconnect() {
        // The client and the queue are taken now: paho's disconnect can take a while, and by then
        // a new session may have made its own client and queued its own messages.
        val client = mClient
        // Clearing the queue drops topics that were never sent, so they are not published in the
        // next session.
        pushMessageList.clear()
        launch(Dispatchers.IO) {
            try {
                client?.disconnect()
            } catch (e: MqttException) {
                e.printStackTrace()
            }
        }
        // Set at once, without waiting for the IO disconnect, so this flag does not block a
        // following connect(); connect() still returns while the old client reports connected.
        isConnected = false
    }

    /**
     * The payload is always the openId as text, e.g. 7 becomes the bytes of "7"; only the topic
     * tells what the notice is. callback hears only onPublishMsgTimeout, on MqttException; queued
     * publishes never reach it.
     */
    internal fun pushMessage(topic: String, callback: MqttCallback?) {
        if (mClient?.isConnected == true) {
            try {
                MqttMessage().apply {
                    payload = UserPreference.openId.toString().toByteArray()
                    Log.e("rayman", "pushMessage-topic:" + topic)
                    Log.i("kcq","MqttManager-pushMessage-topic:$topic-message:$this")
                    mClient?.publish(topic, this)
                }
            } catch (e: MqttException) {
                e.printStackTrace()
                Log.i("kcq","MqttManager-pushMessage-code"+e.reasonCode+"-msg:"+e.message+"-localmsg:"+e.localizedMessage)
                callback?.onPublishMsgTimeout()
            }
        } else {
            Log.i("kcq","MqttManager-pushMessage-pushMessageList-mqttClientConnect:"+mClient?.isConnected)
            // Only the topic is stored, and the payload is rebuilt from openId when the queue is
            // drained, so an openId change in between changes what is sent.
            pushMessageList.add(topic)
        }
    }
}
