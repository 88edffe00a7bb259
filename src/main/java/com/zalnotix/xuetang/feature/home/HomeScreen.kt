/*
 * Shows the home page: a toggle between the English and Chinese resource types, a sidebar of
 * categories, and the album area for the chosen category. When the type changes, a launched effect
 * first shows whatever `Repository.peekHome` returns, then replaces it with the result of
 * `Repository.home`. That list drives the category chips, the derived selection and the albums
 * passed to `HomeAlbumContent`. Scroll positions are kept per type in file-level maps, so they
 * outlive this composable. Tapping a chip or an album can raise the member dialog flag, and that
 * dialog leads to the profile callback.
 */
package com.zalnotix.xuetang.feature.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnotix.xuetang.core.data.Repository
import com.zalnotix.xuetang.core.data.ResourceType
import com.zalnotix.xuetang.core.network.ApiException
import com.zalnotix.xuetang.core.network.CategoryWithAlbumsVo
import com.zalnotix.xuetang.core.theme.blue
import com.zalnotix.xuetang.core.theme.cardBg
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.pageBg
import com.zalnotix.xuetang.core.theme.textHint
import com.zalnotix.xuetang.core.ui.MemberDialog
import com.zalnotix.xuetang.core.ui.cameraStartPadding
import com.zalnotix.xuetang.core.ui.clickableNoRipple
import kotlinx.coroutines.launch

/**
 * Sidebar scroll state for each type string, created on first use by `getOrPut`. Nothing in this
 * file removes entries, so a type's position survives both leaving the screen and switching types.
 */
private val homeSidebarStates = mutableMapOf<String, LazyListState>()
/**
 * Album grid scroll state for each type string, kept the same way as the sidebar map so each type
 * returns to its own grid position.
 */
private val homeGridStates = mutableMapOf<String, LazyGridState>()

@Composable
fun HomeScreen(
    onOpenProfile: () -> Unit,
    onOpenPlayer: (albumId: Long) -> Unit,
) {
    // The type is held as a saveable string and turned into `ResourceType` with `valueOf` at each
    // use. It must therefore match an enum constant name, or `valueOf` throws
    // `IllegalArgumentException`.
    var type by rememberSaveable { mutableStateOf("ENGLISH") }
    // A null value means nothing is available yet and the spinner shows. It is not saveable, so
    // after recreation it starts null and the effect loads it again.
    var home by remember { mutableStateOf<List<CategoryWithAlbumsVo>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // A null selection means "use the first category". It is saved so the chosen chip survives
    // configuration changes.
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    val memberDialogState = remember { mutableStateOf(false) }
    var showMemberDialog by memberDialogState
    val scope = rememberCoroutineScope()
    // The same state object comes back on every recomposition for a given type, so switching back
    // to a type restores its scroll position.
    val sidebarState = homeSidebarStates.getOrPut(type) { LazyListState() }
    val gridState = homeGridStates.getOrPut(type) { LazyGridState() }

    // Restarts whenever `type` changes, cancelling the load still running for the previous type.
    LaunchedEffect(type) {
        loadError = null
        // Shows the peeked list at once when it is non-null. A null result leaves the spinner up
        // until the fresh fetch returns.
        home = Repository.peekHome(ResourceType.valueOf(type))
        // With nothing to show, any old selection is dropped so it cannot point into another
        // type's categories.
        if (home == null) selectedId = null
        try {
            val fresh = Repository.home(ResourceType.valueOf(type))
            home = fresh
            // If the selected category is missing from the fresh list, the selection is cleared so
            // `effectiveId` falls back to the first category.
            if (selectedId != null && fresh.none { it.category.id == selectedId }) selectedId = null
        } catch (err: ApiException) {
            // Only `ApiException` is caught; any other exception escapes the effect. Because
            // `loadError` is checked first when drawing, an error hides even a list that was
            // already shown from the peek.
            loadError = err.message
        }
    }

    val isChinese = ResourceType.valueOf(type) == ResourceType.CHINESE
    val accent = if (isChinese) orange else blue
    val categories = home.orEmpty().map { it.category }
    // Example: with `selectedId` null and category ids [5, 9], this yields 5. With an empty list
    // it stays null.
    val effectiveId = selectedId ?: categories.firstOrNull()?.id
    // Gives an empty list when nothing is loaded or no category matches, so the album area never
    // sees null.
    val displayedAlbums = home?.firstOrNull { it.category.id == effectiveId }?.albums.orEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar: centered toggle + member button anchored right.
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp, bottom = 10.dp)) {
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ResourceTypeToggle("英文", type == "ENGLISH", blue) {
                    // The selection is cleared before the type changes so the new type opens on
                    // its first category. Tapping the active toggle does nothing.
                    if (type != "ENGLISH") { selectedId = null; type = "ENGLISH" }
                }
                ResourceTypeToggle("中文", type == "CHINESE", orange) {
                    if (type != "CHINESE") { selectedId = null; type = "CHINESE" }
                }
            }

            // Round profile button pinned to the right edge. Its border and icon follow the accent
            // colour of the current type.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(38.dp)
                    .shadow(4.dp, CircleShape)
                    .background(cardBg, CircleShape)
                    .border(1.5.dp, accent.copy(alpha = 0.55f), CircleShape)
                    .clickableNoRipple { onOpenProfile() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Person,
                    contentDescription = "个人中心",
                    modifier = Modifier.size(22.dp),
                    tint = accent,
                )
            }
        }

        // An error takes precedence over loaded data and over the spinner.
        if (loadError != null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(loadError ?: "", color = textHint)
            }
        } else if (home == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = orange)
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Measure widest category name to set sidebar width
                val measurer = rememberTextMeasurer()
                val sidebarTextStyle = TextStyle(fontSize = 14.sp)
                val density = androidx.compose.ui.platform.LocalDensity.current
                // Width is recomputed only when the categories, measurer or density change: the
                // widest name measured at 14 sp, plus 30 dp. Example: 120 px at density 2 gives 60
                // dp + 30 dp = 90 dp. An empty list gives 30 dp.
                val sidebarWidth = remember(categories, measurer, density) {
                    val maxPx = categories.maxOfOrNull { measurer.measure(AnnotatedString(it.name), sidebarTextStyle).size.width } ?: 0
                    with(density) { maxPx.toDp() + 30.dp }
                }

                LazyColumn(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(start = cameraStartPadding() + 12.dp)
                        .padding(top = 4.dp, bottom = 20.dp),
                    state = sidebarState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Items are keyed by category id, so each chip keeps its remembered
                    // interaction source and scale animation when the list changes. The position
                    // used for scrolling comes from `indexOf` on the same list.
                    items(categories, key = { it.id }) { cat ->
                        val index = categories.indexOf(cat)
                        val selected = cat.id == effectiveId
                        val chipInteraction = remember { MutableInteractionSource() }
                        val pressed by chipInteraction.collectIsPressedAsState()
                        // The chip shrinks to 0.92 while pressed and springs back to full size
                        // when released.
                        val chipScale by animateFloatAsState(if (pressed) 0.92f else 1f, spring(), label = "chipScale")

                        // Cross-fades between the selected look (filled accent, white text, larger
                        // shadow) and the unselected one (card background, accent border).
                        androidx.compose.animation.Crossfade(selected, label = "catSel") { isSel ->
                            Box(
                                modifier = Modifier
                                    .width(sidebarWidth)
                                    .graphicsLayer { scaleX = chipScale; scaleY = chipScale }
                                    .shadow(if (isSel) 6.dp else 3.dp, RoundedCornerShape(12.dp))
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (isSel) accent else cardBg)
                                    .then(if (!isSel) Modifier.border(1.5.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(12.dp)) else Modifier)
                                    .clickable(
                                        interactionSource = chipInteraction, indication = null,
                                    ) {
                                        // Tapping the selected chip does nothing. Otherwise the
                                        // grid jumps to its top, the sidebar animates this chip to
                                        // the first visible position, and the selection changes.
                                        // The two scrolls run as separate coroutines, so they
                                        // proceed together.
                                        if (!isSel) { scope.launch { gridState.scrollToItem(0) }; scope.launch { sidebarState.animateScrollToItem(index) }; selectedId = cat.id }
                                    }
                                    .padding(vertical = 14.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = cat.name,
                                    color = if (isSel) Color.White else textHint,
                                    fontSize = 14.sp,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }

                // Takes all the width left beside the sidebar and exposes its constraints to the
                // album content.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(top = 4.dp, bottom = 12.dp)
                        .padding(start = 14.dp),
                ) {
                    // The albums of the effective category are shown here. The last callback only
                    // sets a flag; the dialog itself is drawn at the end of `HomeScreen`.
                    HomeAlbumContent(
                        gridState = gridState,
                        albums = displayedAlbums,
                        scope = scope,
                        onOpenPlayer = onOpenPlayer,
                        showMemberDialog = memberDialogState,
                    )
                }
            }
        }
    }

    // Drawn outside the column so it overlays the whole screen. Confirming closes it and opens the
    // profile; dismissing only closes it.
    if (showMemberDialog) {
        MemberDialog(onButton = { showMemberDialog = false; onOpenProfile() }, onDismiss = { showMemberDialog = false })
    }
}

@Composable
private fun ResourceTypeToggle(
    text: String,
    selected: Boolean,
    selectedColor: Color,
    onClick: () -> Unit,
) {
    // `RoundedCornerShape(50)` rounds the corners by 50 percent, giving a pill. The background
    // switches between the type's colour and the card colour depending on `selected`.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) selectedColor else cardBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 8.dp),
    ) {
        // Selected text is white and bold on the coloured pill; unselected text uses the hint
        // colour at normal weight.
        Text(
            text = text,
            color = if (selected) Color.White else textHint,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
