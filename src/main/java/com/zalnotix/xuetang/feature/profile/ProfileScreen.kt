/*
 * The profile page: the user card (phone, member state, trials) or a login entry, a menu of
 * favourites, watch history, devices, redeem code, agreements and logout, and the content of the
 * chosen menu item beside it.
 */
package com.zalnotix.xuetang.feature.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.DeviceVo
import com.zalnotix.xuetang.core.network.FavoriteVideoVo
import com.zalnotix.xuetang.core.network.HistoryItemVo
import com.zalnotix.xuetang.core.theme.cardBg
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.pageBg
import com.zalnotix.xuetang.core.theme.textHint
import com.zalnotix.xuetang.core.theme.textMain
import com.zalnotix.xuetang.core.ui.AgreementDialog
import com.zalnotix.xuetang.core.ui.AgreementType
import com.zalnotix.xuetang.core.ui.AlbumCard
import com.zalnotix.xuetang.core.ui.PrivilegeRow
import com.zalnotix.xuetang.core.ui.clickableNoRipple
import com.zalnotix.xuetang.core.ui.toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The menu ids drive both the click handling and the content pane. Ids 1 to 3 select a pane, 4 and
 * 7 open dialogs, and 5 and 6 open agreements. The ids also serve as LazyColumn keys, so they must
 * stay unique.
 */
private val MENU = listOf(
    MenuItem(1, "我的收藏"), MenuItem(2, "观看历史"), MenuItem(3, "登录设备"),
    MenuItem(4, "兑换会员"), MenuItem(5, "用户隐私协议"), MenuItem(6, "会员服务协议"), MenuItem(7, "退出登录"),
)

/** 重新拉取收藏列表；失败时保持原列表。 */
internal fun reloadFavorites(scope: CoroutineScope, albums: MutableState<List<FavoriteVideoVo>>) {
    // The reload is launched in the caller's scope, so it is cancelled when that scope ends. It
    // writes the shared MutableState, which redraws every composable that reads favorites.value.
    scope.launch {
        // Only ApiException is swallowed, and silently, with no toast. Any other exception escapes
        // the coroutine.
        try { albums.value = Repository.favorites() } catch (_: ApiException) { }
    }
}

/**
 * The user comes from the Repository.profile flow, so signing in or out anywhere redraws this
 * screen. The lists, the selection and the dialog flags are remembered here and handed on as
 * MutableState. That way FavoritesGrid, the dialogs and the helpers they launch all read and write
 * one shared favourites list and one shared selection.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit, onLogin: () -> Unit, onOpenAlbum: (Long) -> Unit) {
    val context = LocalContext.current
    // This scope belongs to the composition, so redeem, logout and delete work launched from the
    // dialogs is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val profile by Repository.profile.collectAsState()
    // The menu starts at 1, so a signed-in user sees favourites first. It only ever holds 1, 2 or
    // 3, because ids 4 to 7 are handled before the branch that assigns it.
    var menu by remember { mutableIntStateOf(1) }
    // This is kept as a MutableState object rather than a delegated var, so it can be passed by
    // reference to FavoritesGrid, reloadFavorites and the delete handler, which write it directly.
    val favorites = remember { mutableStateOf<List<FavoriteVideoVo>>(emptyList()) }
    var history by remember { mutableStateOf<List<HistoryItemVo>>(emptyList()) }
    var devices by remember { mutableStateOf<List<DeviceVo>>(emptyList()) }
    // Holds the video ids picked in edit mode. Toggling edit mode empties it.
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val editMode = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showRedeemDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    // The field's change handler trims every edit, so leading and trailing whitespace never
    // reaches this value.
    val redeemInput = remember { mutableStateOf("") }
    // This is non-null while an agreement dialog is open, and the dialog's close callback sets it
    // back to null.
    var agreementType by remember { mutableStateOf<AgreementType?>(null) }

    // Signed-in data is fetched again whenever the user or the chosen menu changes.
    LaunchedEffect(profile?.id, menu) {
        // When signed out, nothing is fetched and the lists keep whatever they last held. The
        // content pane hides them behind the sign-in prompt.
        if (profile == null) return@LaunchedEffect
        try {
            // Only the current pane's list is fetched. Because menu is an effect key, every return
            // to a pane fetches it again.
            when (menu) {
                1 -> favorites.value = Repository.favorites()
                2 -> history = Repository.history()
                3 -> devices = Repository.devices()
            }
        } catch (e: ApiException) {
            // A failure shows the exception's message as a toast and leaves the previous list on
            // screen.
            toast(context, e.message)
        }
    }

    // The layout has two columns: a fixed 220dp menu column on the left and a content pane that
    // fills the rest.
    Row(Modifier.fillMaxSize().background(pageBg).statusBarsPadding().padding(16.dp)) {
        Column(Modifier.width(220.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", Modifier.size(28.dp).clickableNoRipple(onBack), tint = textMain)
            // The value is copied to a local val so the null check below can smart-cast it. A
            // delegated property such as profile cannot be smart-cast.
            val user = profile
            Column(Modifier.fillMaxWidth().background(cardBg, RoundedCornerShape(12.dp)).padding(12.dp)) {
                if (user == null) {
                    Text("登录 / 注册", color = orange, fontWeight = FontWeight.Bold, modifier = Modifier.clickableNoRipple(onLogin))
                } else {
                    Text(user.phone, color = textMain, fontWeight = FontWeight.Bold)
                    // For example, a non-member with trialRemaining 3 reads 非会员 · 剩余试看 3 次.
                    Text(if (user.isMember) "会员" else "非会员 · 剩余试看 ${user.trialRemaining} 次", color = textHint, fontSize = 12.sp)
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An item is highlighted by comparing its id with menu, so only ids 1 to 3 can
                // ever be shown in orange.
                items(MENU, key = { it.id }) { item ->
                    Text(
                        item.label,
                        color = if (item.id == menu) orange else textMain,
                        modifier = Modifier.fillMaxWidth().clickableNoRipple {
                            // The order of the branches matters. Agreements open before the
                            // sign-in check, so they can be read while signed out. Every other
                            // item sends a signed-out user to onLogin instead.
                            when {
                                item.id == 5 -> agreementType = AgreementType.PRIVACY
                                item.id == 6 -> agreementType = AgreementType.MEMBER
                                profile == null -> onLogin()
                                item.id == 4 -> showRedeemDialog.value = true
                                item.id == 7 -> showLogoutDialog.value = true
                                else -> menu = item.id
                            }
                        }.padding(vertical = 8.dp),
                    )
                }
            }
        }
        // The content pane follows the menu state only while signed in. With no profile it shows
        // the sign-in prompt, whatever menu holds.
        Box(Modifier.fillMaxSize().padding(start = 16.dp)) {
            if (profile == null) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    PrivilegeRow()
                    Text("登录后查看收藏和观看历史", color = textHint, modifier = Modifier.padding(top = 12.dp))
                }
            } else when (menu) {
                1 -> FavoritesGrid(context, scope, favorites, selected, editMode, showDeleteDialog, onOpenAlbum)
                // The position is split into minutes and zero-padded seconds, so 75 seconds reads
                // 1:15. albumId is the row key, so the history must not list the same album twice.
                2 -> LazyColumn {
                    items(history, key = { it.albumId }) { h ->
                        Text(
                            "${h.albumName} · ${h.lastVideoName} · ${h.lastPositionSec / 60}:%02d".format(h.lastPositionSec % 60),
                            color = textMain,
                            modifier = Modifier.fillMaxWidth().clickableNoRipple { onOpenAlbum(h.albumId) }.padding(vertical = 10.dp),
                        )
                    }
                }
                // boundAt is treated as epoch milliseconds and formatted in the China locale. The
                // online suffix is appended only when d.online is true.
                3 -> LazyColumn {
                    items(devices, key = { it.id }) { d ->
                        Text("${d.deviceName} · ${d.osType} · 绑定于 " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(d.boundAt)) + if (d.online) " · 在线" else "", color = textMain, modifier = Modifier.padding(vertical = 10.dp))
                    }
                }
            }
        }
    }

    // The redeem dialog stays open until it is dismissed or until redeemCode, which receives the
    // flag, changes it.
    if (showRedeemDialog.value) {
        AlertDialog(
            onDismissRequest = { showRedeemDialog.value = false },
            title = { Text("兑换会员") },
            text = {
                BasicTextField(
                    redeemInput.value, { redeemInput.value = it.trim() }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().background(cardBg, RoundedCornerShape(50)).padding(12.dp),
                )
            },
            confirmButton = {
                Row(Modifier.width(120.dp).height(40.dp).clickableNoRipple {
                    // The field trims on every change, so isNotBlank here means any non-empty
                    // code. An empty field makes the tap do nothing.
                    if (redeemInput.value.isNotBlank()) scope.launch { redeemCode(redeemInput.value, context, showRedeemDialog) }
                }) { RedeemDialogButtonLabel(redeemInput) }
            },
        )
    }
    // Confirming logout runs logoutFromProfile in the screen's scope, and cancelling only hides
    // the dialog.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            text = { Text("确定退出登录吗？") },
            confirmButton = { TextButton({ scope.launch { logoutFromProfile(context, showLogoutDialog) } }) { Text("退出") } },
            dismissButton = { TextButton({ showLogoutDialog.value = false }) { Text("取消") } },
        )
    }
    // The message counts the selection when drawn, so two picked videos read 取消收藏选中的 2 个视频？. The
    // confirm handler receives the selection, the edit mode, the dialog flag, the scope and the
    // favourites state.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            text = { Text("取消收藏选中的 ${selected.value.size} 个视频？") },
            confirmButton = {
                TextButton({ scope.launch { removeSelectedFavorites(context, selected, editMode, showDeleteDialog, scope, favorites) } }) { Text("确定") }
            },
            dismissButton = { TextButton({ showDeleteDialog.value = false }) { Text("取消") } },
        )
    }
    // This sits outside the signed-in checks, so an agreement opens in either state.
    agreementType?.let { AgreementDialog(it) { agreementType = null } }
}

/**
 * Draws the favourites as a grid of cards under an edit/done toggle. In edit mode a tap adds or
 * removes the card's video id in selected; otherwise it opens the album. The delete button appears
 * only with a non-empty selection, and it only raises the dialog flag, so the deletion itself runs
 * from the caller's dialog.
 */
@Composable
private fun FavoritesGrid(
    context: Context,
    scope: CoroutineScope,
    favorites: MutableState<List<FavoriteVideoVo>>,
    selected: MutableState<Set<Long>>,
    editMode: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    onOpenAlbum: (Long) -> Unit,
) {
    // The list is passed on as List<Any?>, and the content lambda casts each item back to
    // FavoriteVideoVo, so only favourites may appear in it.
    val items: List<Any?> = favorites.value
    Column {
        Row {
            // Toggling in either direction empties the selection, so picks never carry over from
            // one edit session to the next.
            Text(if (editMode.value) "完成" else "编辑", color = orange, modifier = Modifier.clickableNoRipple {
                editMode.value = !editMode.value
                selected.value = emptySet()
            }.padding(8.dp))
            if (editMode.value && selected.value.isNotEmpty()) {
                Text("删除", color = Color(0xFFD9534F), modifier = Modifier.clickableNoRipple { showDeleteDialog.value = true }.padding(8.dp))
            }
        }
        // picked is read when the card is drawn, and the click uses it to choose between adding
        // and removing. For example, tapping a card whose id 1101 is already picked removes 1101
        // from the set.
        val content: @Composable (Any?, Dp, Dp) -> Unit = { item, coverH, coverW ->
            val fav = item as FavoriteVideoVo
            val picked = fav.videoId in selected.value
            AlbumCard(
                name = (if (picked) "✓ " else "") + fav.albumName + " · " + fav.name,
                count = 0,
                modifier = Modifier.width(coverW),
                height = coverH,
                coverUrl = fav.coverUrl,
                onClick = {
                    if (editMode.value) selected.value = if (picked) selected.value - fav.videoId else selected.value + fav.videoId
                    else onOpenAlbum(fav.albumId)
                },
            )
        }
        // Cells are adaptive with a 160dp minimum width, so the column count follows the width of
        // the pane.
        LazyVerticalGrid(GridCells.Adaptive(160.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys come from videoId and fall back to the index when the lookup yields null. Every
            // cell spans one column, and each card gets a 90dp cover height and a 160dp width.
            items(
                count = items.size,
                key = ItemKeyAt({ (it as FavoriteVideoVo).videoId }, items).let { k -> { i: Int -> k(i) ?: i } },
                span = ItemSpanAt({ _, _ -> GridItemSpan(1) }, items),
                contentType = ItemContentTypeAt(DefaultItemKey, items),
            ) { i -> ItemContentAt(items, content, 90.dp, 160.dp)(this, i) }
        }
    }
}
