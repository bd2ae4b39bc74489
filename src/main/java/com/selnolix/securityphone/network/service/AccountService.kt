/*
 * Wraps a Retrofit interface for the account and TV binding endpoints. Each public function passes
 * its arguments unchanged to the matching Api method and adds the io2main scheduler switch. GET
 * calls send their arguments as query parameters and POST calls send them as form fields. Answers
 * wrapped in DataResponse or ApiResponse carry the ret block that the HTTP observers check;
 * accessToken, getUserCenterUserInfo and getOnlineParams answer with their own entity types.
 */
package com.selnolix.securityphone.network.service

import com.selnolix.apkhall.support.utils.CommonSchedulers
import com.selnolix.securityphone.network.ApiService
import com.selnolix.securityphone.network.entity.AccessTokenEntity
import com.selnolix.securityphone.network.entity.NickName
import com.selnolix.securityphone.network.entity.OnlineParamsEntity
import com.selnolix.securityphone.network.entity.PrivacyH5Entity
import com.selnolix.securityphone.network.entity.ScanResultEntity
import com.selnolix.securityphone.network.entity.TvAuthInfoEntity
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.entity.TvManagerEntity
import com.selnolix.securityphone.network.entity.UserCenterInfoEntity
import com.selnolix.securityphone.network.entity.UserEntity
import com.selnolix.securityphone.network.entity.UserInfo
import com.selnolix.securityphone.network.response.ApiResponse
import com.selnolix.securityphone.network.response.DataResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The account and TV binding calls of the API server. Each call runs on the IO pool and delivers
 * its answer on the main thread.
 */
object AccountService {

    interface Api {
        @GET("oauth/token")
        fun accessToken(@Query("code") code: String): Observable<AccessTokenEntity>

        @GET("oauth/userinfo")
        fun getUserCenterUserInfo(@Query("access_token") accessToken: String): Observable<UserCenterInfoEntity>

        /**
         * The nickname arrives wrapped in DataResponse, so the ret code must be checked before
         * data is used.
         */
        @GET("user/nickname")
        fun getNickNameByUserId(@Query("userId") userId: Int): Observable<DataResponse<NickName>>

        /**
         * Here isAdmin is sent as an Int, while the POST calls send isAdmin as a Boolean field.
         */
        @GET("user/info")
        fun getUserInfo(
            @Query("sn") tvSn: String,
            @Query("userId") userId: Int,
            @Query("isAdmin") isAdmin: Int
        ): Observable<DataResponse<UserInfo>>

        @FormUrlEncoded
        @POST("user/update")
        fun updateUserInfo(@Field("userId") openId: Int, @Field("nickname") nickName: String): Observable<ApiResponse>

        @GET("app/privacy")
        fun getPrivacyH5(@Query("osType") osType: Int): Observable<DataResponse<PrivacyH5Entity>>

        /**
         * DataCache.updateRtcType calls this with the key rtc_type and checks the answer's ret
         * code itself.
         */
        @GET("app/params")
        fun getOnlineParams(@Query("key") key: String): Observable<OnlineParamsEntity>

        @GET("tv/manager")
        fun getTvManagerInfo(@Query("sn") sn: String): Observable<DataResponse<List<TvManagerEntity>>>

        @GET("tv/auth")
        fun getTvAuthInfo(@Query("sn") sn: String): Observable<DataResponse<TvAuthInfoEntity>>

        @GET("tv/isFirst")
        fun getIsFirst(
            @Query("userId") openId: Int,
            @Query("username") userName: String,
            @Query("sn") sn: String
        ): Observable<DataResponse<ScanResultEntity>>

        /**
         * All six values go out as form fields exactly as passed, so any preparation of nickname
         * or password is up to the caller.
         */
        @FormUrlEncoded
        @POST("tv/bind")
        fun addDevice(
            @Field("userId") openId: Int,
            @Field("sn") sn: String,
            @Field("username") userName: String,
            @Field("isAdmin") isAdmin: Boolean,
            @Field("nickname") nickName: String,
            @Field("password") password: String
        ): Observable<ApiResponse>

        /**
         * DeviceManager polls this call to rebuild DataCache.deviceList.
         */
        @GET("tv/list")
        fun getBoundTvEntity(@Query("userId") openId: Int): Observable<DataResponse<List<TvEntity>>>

        @GET("tv/users")
        fun getBoundUserEntity(@Query("sn") sn: String, @Query("userId") openId: Int): Observable<DataResponse<List<UserEntity>>>

        /**
         * Retrofit writes the Boolean isAdmin as the text true or false.
         */
        @FormUrlEncoded
        @POST("tv/unbind")
        fun unbindTvUser(
            @Field("sn") sn: String,
            @Field("isAdmin") isAdmin: Boolean,
            @Field("userId") userId: Int
        ): Observable<ApiResponse>

        /**
         * The Kotlin flag isPermitted goes out under the field name isPermiss.
         */
        @FormUrlEncoded
        @POST("tv/authority")
        fun updateAccountAuthority(
            @Field("sn") sn: String,
            @Field("userId") userId: Int,
            @Field("isPermiss") isPermitted: Boolean
        ): Observable<ApiResponse>

        @FormUrlEncoded
        @POST("tv/password")
        fun addPassword(
            @Field("sn") sn: String,
            @Field("userId") openId: Int,
            @Field("password") password: String
        ): Observable<ApiResponse>
    }

    /**
     * A getter, not a stored field: each access calls ApiService.create for the Api implementation
     * again.
     */
    private val api: Api
        get() = ApiService.create(Api::class.java)

    fun accessToken(code: String) = api.accessToken(code).io2main()

    fun getUserCenterUserInfo(accessToken: String) = api.getUserCenterUserInfo(accessToken).io2main()

    fun getNickNameByUserId(userId: Int) = api.getNickNameByUserId(userId).io2main()

    fun getUserInfo(tvSn: String, userId: Int, isAdmin: Int) = api.getUserInfo(tvSn, userId, isAdmin).io2main()

    fun updateUserInfo(openId: Int, nickName: String) = api.updateUserInfo(openId, nickName).io2main()

    fun getPrivacyH5(osType: Int) = api.getPrivacyH5(osType).io2main()

    fun getOnlineParams(key: String) = api.getOnlineParams(key).io2main()

    fun getTvManagerInfo(sn: String) = api.getTvManagerInfo(sn).io2main()

    fun getTvAuthInfo(sn: String) = api.getTvAuthInfo(sn).io2main()

    fun getIsFirst(openId: Int, userName: String, sn: String) = api.getIsFirst(openId, userName, sn).io2main()

    /**
     * The arguments are forwarded in the Api method's order; swapping any of the same-typed
     * strings, such as userName and nickName, would still compile but send wrong data.
     */
    fun addDevice(openId: Int, sn: String, userName: String, isAdmin: Boolean, nickName: String, password: String) =
        api.addDevice(openId, sn, userName, isAdmin, nickName, password).io2main()

    fun getBoundTvEntity(openId: Int) = api.getBoundTvEntity(openId).io2main()

    fun getBoundUserEntity(sn: String, openId: Int) = api.getBoundUserEntity(sn, openId).io2main()

    fun unbindTvUser(sn: String, isAdmin: Boolean, userId: Int) = api.unbindTvUser(sn, isAdmin, userId).io2main()

    fun updateAccountAuthority(sn: String, userId: Int, isPermitted: Boolean) =
        api.updateAccountAuthority(sn, userId, isPermitted).io2main()

    fun addPassword(sn: String, openId: Int, password: String) = api.addPassword(sn, openId, password).io2main()

    /**
     * Only adds the scheduler switch; the Retrofit observable sends nothing until a caller
     * subscribes.
     */
    private fun <T> Observable<T>.io2main(): Observable<T> = compose(CommonSchedulers.io2main())
}
