/*
 * Acts as the single app-wide data layer between the UI and YiyaClient. It exposes the signed-in
 * user and any pending update as StateFlows, keeps home data in memory per resource type, and
 * writes the token pair into Session on login and refresh. Most requests go through
 * YiyaClient.call. Refresh, logout and the version check use YiyaClient.api directly, and several
 * methods catch any Throwable so that failures stay silent. The profile is filled by login,
 * loadUser or redeem, and only then does trialExhausted report anything but false.
 */
package com.zalnotix.xuetang.core.data

import android.os.Build
import com.zalnotix.xuetang.core.network.AlbumDetailVo
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.CategoryWithAlbumsVo
import com.zalnotix.xuetang.core.network.DeviceVo
import com.zalnotix.xuetang.core.network.FavoriteVideoVo
import com.zalnotix.xuetang.core.network.HistoryItemVo
import com.zalnotix.xuetang.core.network.PlayResp
import com.zalnotix.xuetang.core.network.Session
import com.zalnotix.xuetang.core.network.TrialVo
import com.zalnotix.xuetang.core.network.UserVo
import com.zalnotix.xuetang.core.network.VersionInfoVo
import com.zalnotix.xuetang.core.network.YiyaClient
import com.zalnotix.xuetang.feature.player.readVideoDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Repository {
    /**
     * Null means no known user. onSessionExpired resets it, and login, loadUser and redeem set it.
     */
    private val _profile = MutableStateFlow<UserVo?>(null)
    val profile: StateFlow<UserVo?> = _profile.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 首页数据按资源类型缓存，避免每次进首页都重新拉取 */
    private val homeCache = HashMap<String, List<CategoryWithAlbumsVo>>()

    // ---------- 认证 / 会话 ----------

    /** 发送短信验证码；返回响应中的 mockCode */
    suspend fun smsCode(phone: String): String? =
        YiyaClient.call { it.smsCode(mapOf("phone" to phone)) }.mockCode

    suspend fun login(phone: String, smsCode: String) {
        val resp = YiyaClient.call {
            it.login(
                mapOf(
                    "phone" to phone,
                    "smsCode" to smsCode,
                    "deviceName" to Build.MODEL,
                    "osType" to "Android " + Build.VERSION.RELEASE,
                )
            )
        }
        // Both tokens are stored before the profile is published, so anything reacting to the new
        // profile already finds the session in place.
        Session.accessToken = resp.accessToken
        Session.refreshToken = resp.refreshToken
        _profile.value = resp.user
    }

    /** 轮换双令牌;成功返回 true */
    suspend fun refreshTokens(): Boolean {
        val rt = Session.refreshToken ?: return false
        return try {
            // This bypasses YiyaClient.call and checks the envelope itself. Only code 0 with
            // non-null data counts as success. Any other code, a missing refresh token or an
            // exception other than cancellation returns false and leaves Session unchanged.
            val env = YiyaClient.api.refresh(mapOf("refreshToken" to rt))
            val data = env.data
            if (env.code == 0 && data != null) {
                Session.accessToken = data.accessToken
                Session.refreshToken = data.refreshToken
                true
            } else false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }
    }

    /** 清除会话令牌与用户资料 */
    fun onSessionExpired() {
        Session.clear()
        _profile.value = null
    }

    suspend fun logout() {
        val rt = Session.refreshToken
        try {
            // The server-side revoke is attempted only when a refresh token exists. Local logout
            // below runs whether or not it succeeds.
            if (rt != null) YiyaClient.api.logout(mapOf("refreshToken" to rt))
        } catch (_: Throwable) {
            // 撤销失败也要本地登出
        }
        onSessionExpired()
    }

    suspend fun loadUser() {
        _profile.value = YiyaClient.call { it.user() }
    }

    /** 仅凭已持久化的令牌恢复用户信息;网络失败时保留令牌,其余失败视为会话失效 */
    suspend fun restoreUserIfNeeded() {
        // This does nothing if a profile is already loaded or no access token is stored. A
        // network failure (code -1) or a cancellation keeps the tokens for the next start; any
        // other failure in loadUser clears the whole session rather than keeping a stale token.
        if (_profile.value != null) return
        if (Session.accessToken.isNullOrBlank()) return
        try {
            loadUser()
        } catch (e: ApiException) {
            if (e.code != -1) onSessionExpired()
        }
    }

    /** 游客试用剩余条数 */
    suspend fun trialRemaining(): TrialVo = YiyaClient.call { it.trialRemaining() }

    // ---------- 内容 ----------

    /** 当前用户非会员且试用次数已用完时返回 true(无用户资料时为 false) */
    fun trialExhausted(): Boolean {
        val u = _profile.value
        // For example, a non-member with trialRemaining 0 gives true, while a member gives false
        // whatever the count.
        return u != null && !u.isMember && u.trialRemaining <= 0
    }

    /**
     * This reads only the cache. It returns null until home() has loaded that type and never
     * touches the network.
     */
    fun peekHome(type: ResourceType): List<CategoryWithAlbumsVo>? = homeCache[type.name]

    /** 首页分类（含专辑）。命中缓存直接返回。 */
    suspend fun home(type: ResourceType): List<CategoryWithAlbumsVo> {
        // The cache is keyed by the enum name. Nothing shown here expires or clears it, so later
        // calls keep returning the first list fetched.
        homeCache[type.name]?.let { return it }
        // Every type other than ENGLISH is requested as "CHINESE".
        val data = YiyaClient.call { it.home(if (type == ResourceType.ENGLISH) "ENGLISH" else "CHINESE") }
        homeCache[type.name] = data
        return data
    }

    /** 专辑详情 */
    suspend fun albumDetail(albumId: Long): AlbumDetailVo = YiyaClient.call { it.album(albumId) }

    /** 取播放信息 */
    suspend fun play(videoId: Long): PlayResp = YiyaClient.call { it.play(videoId) }

    /** 进度回传：失败静默忽略（不影响观看体验）。 */
    suspend fun reportProgress(videoId: Long, positionSec: Long) {
        try {
            YiyaClient.call { it.progress(videoId, mapOf("positionSec" to positionSec)) }
        } catch (_: Throwable) {
            // 进度回传失败不打断观看
        }
    }

    // ---------- 版本更新 ----------

    data class UpdateState(val info: VersionInfoVo, val force: Boolean)

    private val _updateState = MutableStateFlow<UpdateState?>(null)
    val updateState: StateFlow<UpdateState?> = _updateState.asStateFlow()

    /**
     * 静默检查版本更新：
     * - forceUpdate=false → 不弹任何东西
     * - 当前版本 < min_version_code → force=true（不可关闭）
     * - 当前 < latest 但 ≥ min → force=false（可"以后再说"）
     * - 静默失败（网络错/服务挂都不影响 App 使用）
     */
    suspend fun checkUpdate() {
        try {
            val info = YiyaClient.api.version()
            // On API 28 and above, longVersionCode is truncated to Int for the comparisons below.
            val current = run {
                val pm = Session.appContext.packageManager
                val pi = pm.getPackageInfo(Session.appContext.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pi.longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION") pi.versionCode
                }
            }
            // forceUpdate works as a master switch. For example, with current 10: minVersionCode
            // 12 gives force=true; min 8 and versionCode 11 gives force=false; versionCode 10
            // leaves updateState as it was.
            if (!info.forceUpdate) return  // 总开关关闭，跳过
            if (info.minVersionCode > current) {
                _updateState.value = UpdateState(info, force = true)
            } else if (info.versionCode > current) {
                _updateState.value = UpdateState(info, force = false)
            }
        } catch (_: Throwable) {
            // 版本检查失败不影响主流程
        }
    }

    /** 清空更新状态。 */
    fun dismissUpdate() { _updateState.value = null }

    // ---------- 收藏 / 历史 / 兑换 / 设备 ----------

    suspend fun favorites(): List<FavoriteVideoVo> = YiyaClient.call { it.favorites() }

    /** 切换收藏：先查是否已收藏，再决定添加或移除。返回新状态（true=已收藏）。 */
    suspend fun toggleFavorite(videoId: Long): Boolean {
        // If the list cannot be fetched the toggle fails with that error, since it cannot tell
        // whether to add or remove.
        val current = YiyaClient.call { it.favorites() }
        return if (current.any { it.videoId == videoId }) {
            YiyaClient.call { it.removeFavorite(videoId) }
            false
        } else {
            YiyaClient.call { it.addFavorite(videoId) }
            true
        }
    }

    /** 读取视频时长（毫秒），失败为 null。 */
    suspend fun durationOf(url: String): Long? = coroutineScope { readVideoDuration(url) }

    /** 查询某视频当前是否已收藏。 */
    suspend fun isFavorite(videoId: Long): Boolean {
        // Any failure here reports the video as not favorited.
        return try {
            YiyaClient.call { it.favorites() }.any { it.videoId == videoId }
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun history(): List<HistoryItemVo> = YiyaClient.call { it.history() }

    /** 兑换码兑换：成功后更新用户资料，返回新资料。 */
    suspend fun redeem(code: String): UserVo {
        // Surrounding whitespace is trimmed before sending. The returned user replaces the
        // profile, so membership changes are published right away.
        val user = YiyaClient.call { it.redeem(mapOf("code" to code.trim())) }
        _profile.value = user
        return user
    }

    suspend fun devices(): List<DeviceVo> = YiyaClient.call { it.devices() }
}
