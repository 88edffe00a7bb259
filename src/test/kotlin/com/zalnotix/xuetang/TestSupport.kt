package com.zalnotix.xuetang

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.zalnotix.xuetang.core.data.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.YiyaStubServer

/** One stand-in per class loader, set as the app's base URL before YiyaClient is first used. */
object TestBackend {
    val stub: YiyaStubServer by lazy { YiyaStubServer().start().also { System.setProperty("yiya.baseUrl", it.baseUrl) } }
}

/**
 * Launches MainActivity against the stand-in with nobody signed in. Effects resume on MainThread,
 * so navigation after a call works as on a device.
 */
@OptIn(ExperimentalTestApi::class)
fun launchApp(): AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> {
    TestBackend.stub
    Repository.onSessionExpired()
    return createAndroidComposeRule<MainActivity>(MainThread)
}

fun AndroidComposeTestRule<*, *>.has(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
fun AndroidComposeTestRule<*, *>.waitFor(text: String) = waitUntil(20_000) { has(text) }

/** Runs the action and returns the toast it leads to, letting the main looper run posted work. */
fun AndroidComposeTestRule<*, *>.toastAfter(action: () -> Unit): String {
    ShadowToast.reset()
    action()
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() != null }
    return ShadowToast.getTextOfLatestToast()
}

/** Signs the phone in through Repository with the stand-in's code and returns the stand-in's user. */
fun signIn(phone: String): YiyaStubServer.User {
    runBlocking { Repository.login(phone, Repository.smsCode(phone)!!) }
    return TestBackend.stub.users.getValue(phone)
}

/**
 * Effect context for tests that navigate after a call: resumes coroutines on the main thread, as
 * Retrofit's Android callback executor and the app's UI dispatcher do on a device.
 */
object MainThread : kotlinx.coroutines.CoroutineDispatcher() {
    override fun isDispatchNeeded(context: kotlin.coroutines.CoroutineContext) = android.os.Looper.myLooper() != android.os.Looper.getMainLooper()
    override fun dispatch(context: kotlin.coroutines.CoroutineContext, block: Runnable) { android.os.Handler(android.os.Looper.getMainLooper()).post(block) }
}

/** Puts this device's active network on the given transport (NetworkCapabilities.TRANSPORT_*). */
fun onNetwork(context: Context, transport: Int) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
}

/** What a new process starts without: the profile and home lists Repository keeps in memory. */
fun forgetRepositoryMemory() {
    fun field(name: String) = Repository::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Repository)
    @Suppress("UNCHECKED_CAST") (field("_profile") as MutableStateFlow<Any?>).value = null
    (field("homeCache") as HashMap<*, *>).clear()
}
