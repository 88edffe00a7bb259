package com.zalnotix.xuetang

import android.content.Context
import android.net.ConnectivityManager
import com.zalnotix.xuetang.core.data.Repository
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.YiyaStubServer

/** One stand-in per class loader, set as the app's base URL before YiyaClient is first used. */
object TestBackend {
    val stub: YiyaStubServer by lazy { YiyaStubServer().start().also { System.setProperty("yiya.baseUrl", it.baseUrl) } }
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
