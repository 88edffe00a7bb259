/*
 * Draws a row of three circular icon badges spaced 24 dp apart, each with its own gradient, tint,
 * icon and label. PrivilegeRow fixes the three items and passes one size value down, and
 * PrivilegeItem turns it into the circle and icon sizes and stacks the label underneath.
 */
package com.zalnotix.xuetang.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnotix.xuetang.core.theme.blue
import com.zalnotix.xuetang.core.theme.cocoa
import com.zalnotix.xuetang.core.theme.orange
import com.zalnotix.xuetang.core.theme.textMain

@Composable
fun PrivilegeRow(size:Int=44){
    // Top alignment keeps the circles level even when labels differ in height.
    Row(horizontalArrangement=Arrangement.spacedBy(24.dp), verticalAlignment=Alignment.Top){
        PrivilegeItem(boxSize=(size+10).dp,size=size, brush=Brush.linearGradient(listOf(Color(0xFFFFF3E2), Color(0xFFFFE4C4))),color=cocoa,icon=Icons.Filled.Speed,label="倍速播放")
        PrivilegeItem(boxSize=(size+10).dp,size=size, brush=Brush.linearGradient(listOf(Color(0xFFEAF4FD), Color(0xFFD9EBFA))),color=blue,icon=Icons.Filled.PlayCircle,label="英文动画")
        PrivilegeItem(boxSize=(size+10).dp,size=size, brush=Brush.linearGradient(listOf(Color(0xFFFFEFE6), Color(0xFFFFDFC9))),color=orange,icon=Icons.Filled.Movie,label="中文动画")
    }
}
@Composable
private fun PrivilegeItem(boxSize:Dp, size:Int, brush:Brush,color:Color,icon:ImageVector,label:String){
    Column(horizontalAlignment= Alignment.CenterHorizontally){
        // Shadow is applied before background, so the gradient fills the same circle that casts
        // the shadow.
        Box(Modifier.size(boxSize).shadow(6.dp,CircleShape,ambientColor=Color(0x22000000),spotColor=Color(0x33000000)).background(brush,CircleShape), contentAlignment=Alignment.Center){
            // The icon is 52% of size, so the default 44 gives about 22.9 dp; its description is
            // null, leaving the label below as the only text.
            Icon(icon,null,tint=color,modifier=Modifier.size((size*0.52).dp))
        }
        Text(label,color=textMain,fontSize=11.sp,fontWeight=FontWeight.Medium,modifier=Modifier.padding(top=6.dp))
    }
}
