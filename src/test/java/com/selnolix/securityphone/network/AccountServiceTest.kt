/*
 * Drives AccountService's calls against the api object's users and TVs. Each test signs its own
 * users in under distinct names and uses its own TV serials, so the tests share no bindings.
 * signIn turns a login code into a token, then the token into the numeric open id that the later
 * calls take. The tests pin the result codes found in resultInfo: 1006 for an unknown user, 1004
 * for a repeated binding, 1001 for an unknown TV, and 1003 for a password change by a guest. A
 * reused login code gets an HTTP 401.
 */
package com.selnolix.securityphone.network

import com.selnolix.securityphone.StandIns
import com.selnolix.securityphone.StandIns.await
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.utils.EncryptUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AccountServiceTest {
    private val api = StandIns.api

    /**
     * Takes two round trips: the login code goes to accessToken, then the token goes to the
     * user-center info, whose openId becomes the Int id the other calls expect.
     */
    private fun signIn(name: String): Int {
        val token = AccountService.accessToken(api.signIn(name)).await().accessToken
        return AccountService.getUserCenterUserInfo(token).await().openId.toInt()
    }

    @Test
    fun accountCallsReadAndChangeTheUser() {
        val id = signIn("13800000001")
        // A new user starts with an empty nickname. The update answers code 0, and the next read
        // returns the new name.
        assertEquals("", AccountService.getNickNameByUserId(id).await().data!!.nickName)
        assertEquals("0", AccountService.updateUserInfo(id, "Ann").await().resultInfo.code)
        assertEquals("Ann", AccountService.getNickNameByUserId(id).await().data!!.nickName)
        // No user has the id -5, so the call answers with code 1006 in its response instead of
        // failing.
        assertEquals("1006", AccountService.getNickNameByUserId(-5).await().resultInfo.code)
        // A login code is good for one token only.
        val code = api.signIn("13800000001")
        AccountService.accessToken(code).await()
        // runCatching keeps the failure so its HTTP status can be read. If the second exchange
        // succeeded, the exception would be null and the cast would throw, failing the test.
        assertEquals(401, runCatching { AccountService.accessToken(code).await() }
            .exceptionOrNull().let { (it as HttpException).code() })
    }

    @Test
    fun theFirstBinderOfATvIsItsAdmin() {
        api.addTv("SN-B1", "Living room")
        val admin = signIn("admin-b")
        val guest = signIn("guest-b")
        // Before anyone binds SN-B1, getIsFirst reports the asker as admin. After the admin has
        // bound the TV, the guest's scan reports isAdmin false and gives the TV's name as it was
        // added.
        assertTrue(AccountService.getIsFirst(admin, "admin-b", "SN-B1").await().data!!.isAdmin)
        AccountService.addDevice(admin, "SN-B1", "admin-b", true, "A", "1234").await()
        val scan = AccountService.getIsFirst(guest, "guest-b", "SN-B1").await().data!!
        assertFalse(scan.isAdmin)
        assertEquals("Living room", scan.tvName)
        AccountService.addDevice(guest, "SN-B1", "guest-b", false, "G", "").await()
        // Binding the same TV twice as the same user answers 1004, and the guest still holds
        // exactly one binding, which is not an admin binding.
        assertEquals("1004", AccountService.addDevice(guest, "SN-B1", "guest-b", false, "G", "").await().resultInfo.code)
        val tv = AccountService.getBoundTvEntity(guest).await().data!!.single()
        assertEquals("SN-B1", tv.sn)
        assertFalse(tv.isAdmin)
        // A serial with no TV behind it answers 1001.
        assertEquals("1001", AccountService.getIsFirst(admin, "admin-b", "NO-SUCH-TV").await().resultInfo.code)
    }

    @Test
    fun managementChangesWhatTheUsersGet() {
        api.addTv("SN-M1", "Bedroom")
        val admin = signIn("admin-m")
        val guest = signIn("guest-m")
        AccountService.addDevice(admin, "SN-M1", "admin-m", true, "A", "1234").await()
        AccountService.addDevice(guest, "SN-M1", "guest-m", false, "G", "").await()
        // Bound users come back in binding order, admin first, while the manager list holds the
        // admin alone.
        assertEquals(listOf(admin, guest), AccountService.getBoundUserEntity("SN-M1", admin).await().data!!.map { it.userId })
        assertEquals(listOf(admin), AccountService.getTvManagerInfo("SN-M1").await().data!!.map { it.userId })

        // Revoking the guest's authority shows as isPermitted false on the guest's own TV list.
        AccountService.updateAccountAuthority("SN-M1", guest, false).await()
        assertFalse(AccountService.getBoundTvEntity(guest).await().data!!.single().isPermitted)

        // The admin's read (last argument 1) returns the password in a form that
        // EncryptUtil.decrypt turns back into 1234. The guest's read with 0 returns an empty
        // password.
        assertEquals("1234", EncryptUtil.decrypt(AccountService.getUserInfo("SN-M1", admin, 1).await().data!!.password))
        assertEquals("", AccountService.getUserInfo("SN-M1", guest, 0).await().data!!.password)
        // A guest setting the password answers 1003. The admin's change then replaces the 1234
        // given at binding.
        assertEquals("1003", AccountService.addPassword("SN-M1", guest, "9999").await().resultInfo.code)
        AccountService.addPassword("SN-M1", admin, "5678").await()
        assertEquals("5678", EncryptUtil.decrypt(AccountService.getUserInfo("SN-M1", admin, 1).await().data!!.password))

        // A guest unbinding (false) is left with an empty TV list.
        AccountService.unbindTvUser("SN-M1", false, guest).await()
        assertTrue(AccountService.getBoundTvEntity(guest).await().data!!.isEmpty())
        // The admin leaving frees the TV: the next binder becomes its admin.
        AccountService.unbindTvUser("SN-M1", true, admin).await()
        assertTrue(AccountService.getIsFirst(guest, "guest-m", "SN-M1").await().data!!.isAdmin)
    }
}
