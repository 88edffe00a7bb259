/*
 * Tests Repository and YiyaClient directly, without UI. A wrong SMS code surfaces the server's
 * message. An expired access token is refreshed and the request replayed. A refused refresh clears
 * the tokens and the profile. Tests that shorten the stub's token lifetime set it back to 60 s at
 * the end.
 */
package com.zalnotix.xuetang

import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.Session
import com.zalnotix.xuetang.core.network.YiyaClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignedInRequestsTest {
    private val stub = TestBackend.stub

    @Test fun wrongCodeIsRefusedWithTheServersMessage() = runBlocking {
        Repository.smsCode("13800000001")
        val e = runCatching { Repository.login("13800000001", "0000") }.exceptionOrNull() as ApiException
        assertEquals("验证码错误", e.message)
    }

    @Test fun expiredAccessTokenIsRefreshedAndTheRequestReplayed() = runBlocking {
        // A 300 ms lifetime followed by a 400 ms sleep makes sure the token has expired before the
        // next call.
        stub.accessTtlMs = 300
        val user = signIn("13800000002")
        val before = Session.accessToken
        Thread.sleep(400)
        Repository.loadUser()
        assertEquals("13800000002", Repository.profile.value?.phone)
        // A different access token proves a refresh took place.
        assertNotEquals(before, Session.accessToken)
        // A replayed call whose answer carries no data succeeds too.
        user.favorites[1101] = 0
        Thread.sleep(400)
        YiyaClient.call { it.removeFavorite(1101) }
        assertTrue(user.favorites.isEmpty())
        stub.accessTtlMs = 60_000
    }

    @Test fun refusedRefreshEndsTheSession() = runBlocking {
        stub.accessTtlMs = 300
        signIn("13800000003")
        // The stub refuses this refresh token, so the next refresh fails.
        Session.refreshToken = "revoked"
        Thread.sleep(400)
        assertTrue(runCatching { Repository.loadUser() }.isFailure)
        assertNull(Session.accessToken)
        // The failed refresh clears both the access token and the profile in memory.
        assertNull(Repository.profile.value)
        stub.accessTtlMs = 60_000
    }
}
