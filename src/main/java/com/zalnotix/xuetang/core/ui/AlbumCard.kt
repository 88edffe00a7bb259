/*
 * Renders a tappable album tile, with a fixed-height cover area above a one-line title, and a
 * centered empty-state message. The cover URL is normalized first. When that yields an address,
 * the image loads and is cropped into the box; otherwise the name is printed over a gradient
 * placeholder. An episode-count badge sits on the cover's bottom-right corner when isSeries is
 * true, and one rounded shape clips both the whole card and the cover box.
 */
package com.zalnotix.xuetang.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnotix.xuetang.core.theme.BadgeBg
import com.zalnotix.xuetang.core.theme.CoverPlaceholder
import com.zalnotix.xuetang.core.theme.textMain

/**
 * By default isSeries comes from count, so a count of 0 hides the badge unless the caller passes
 * true. The height parameter sizes only the cover box, not the title below it.
 */
@Composable
fun AlbumCard(
    name: String,
    count: Int,
    modifier: Modifier = Modifier,
    isSeries: Boolean = count > 0,
    height: Dp = 118.dp,
    coverUrl: String? = null,
    onClick: () -> Unit,
) {
    // The outer column and the cover box share this shape, so the image corners match the card's
    // clip.
    val cardShape = RoundedCornerShape(10.dp)
    // Relative cover paths are resolved against the media host
    val normalizedCoverUrl = coverUrl?.takeIf { it.isNotBlank() }?.let {
        // Null or blank input stays null, which selects the text placeholder. Absolute URLs pass
        // through unchanged, while a path such as "/a.jpg" gets the host prefix.
        if (it.startsWith("/")) "https://media.example$it" else it
    }
    Column(
        modifier = modifier
            .clip(cardShape)
            .clickableNoRipple(onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The gradient is drawn first, so it stays visible behind the image until it appears and
        // behind the fallback text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(cardShape)
                .background(Brush.verticalGradient(listOf(CoverPlaceholder, Color(0xFFDDE1E7)))),
            contentAlignment = Alignment.Center,
        ) {
            if (normalizedCoverUrl != null) {
                val context = LocalContext.current
                // The image fades in over 180 ms. Crop keeps the aspect ratio, fills the whole box
                // and trims the overflowing edges.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(normalizedCoverUrl)
                        .crossfade(180)
                        .build(),
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // This fallback appears only when there is no usable cover URL. Long names wrap to
                // two lines and then end in an ellipsis.
                Text(
                    name,
                    modifier = Modifier.padding(8.dp),
                    color = Color(0xFFA8AEB8),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
            if (isSeries) {
                // A count of 12 reads "12集". Modifier order matters here: the outer padding insets
                // the pill from the corner, the minimum width keeps short counts wide, and the
                // inner padding after the background keeps the fill around the text.
                Text(
                    "${count}集",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .widthIn(min = 44.dp)
                        .background(BadgeBg, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
        // The title is capped at one line, so the card's height stays the cover height plus this
        // line.
        Text(
            name,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            color = textMain,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun EmptyState(text: String, modifier: Modifier = Modifier) {
    // The column fills its container and centers its children as one group.
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // This empty 90dp box sits above the message inside the centered group, so the text lands
        // below the exact vertical center.
        Box(modifier = Modifier.fillMaxWidth().height(90.dp))
        // The message uses the main text color at 45% opacity.
        Text(text, color = textMain.copy(alpha = 0.45f), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}
