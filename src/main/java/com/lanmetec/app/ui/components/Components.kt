/*
 * Shared dark-theme building blocks for the app's screens. GlassCard and GradientButton stack
 * clip, fill, border and padding modifiers in an order that keeps every layer inside the same
 * rounded shape. appBarColors supplies the top bar palette, and BottomNavBar draws a fixed,
 * private tab list whose routes come from Screen, so the bar marks a tab as selected when the
 * caller passes that same route string.
 */
package com.lanmetec.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanmetec.app.navigation.Screen
import com.lanmetec.app.ui.theme.Border
import com.lanmetec.app.ui.theme.darkSlate700
import com.lanmetec.app.ui.theme.darkSlate800
import com.lanmetec.app.ui.theme.darkSlate900
import com.lanmetec.app.ui.theme.glassBg
import com.lanmetec.app.ui.theme.indigo500
import com.lanmetec.app.ui.theme.purple500
import com.lanmetec.app.ui.theme.textMuted
import com.lanmetec.app.ui.theme.textSecondary

/** Translucent rounded card; [padding] surrounds the content, [glow] gives it an indigo edge. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    glow: Boolean? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // clip comes before background so the fill follows the corners, and padding comes after border
    // so content sits inside the outline. Only glow == true lights the edge: null and false look
    // the same.
    Column(
        modifier = modifier
            .clip(shape)
            .background(glassBg)
            .border(1.dp, if (glow == true) indigo500.copy(alpha = 0.6f) else Border, shape)
            .padding(padding),
        content = content,
    )
}

/** Indigo-to-purple filled button; greyed while [enabled] is false. */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Int = 48,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(12.dp)
    // The disabled brush repeats one colour, so it gives a flat grey fill from the same Brush
    // type.
    val fill = if (enabled) Brush.horizontalGradient(listOf(indigo500, purple500))
    else Brush.horizontalGradient(listOf(darkSlate700, darkSlate700))
    androidx.compose.material3.TextButton(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        modifier = modifier.height(height.dp).clip(shape).background(fill),
    ) {
        Text(text, color = if (enabled) Color.White else textMuted, fontWeight = FontWeight.SemiBold)
    }
}

/** The screens' top bar colours: white on the dark slate background. */
@Composable
fun appBarColors() = TopAppBarDefaults.topAppBarColors(
    containerColor = darkSlate900,
    navigationIconContentColor = Color.White,
    titleContentColor = Color.White,
    actionIconContentColor = textSecondary,
)

private class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * List order is the bar's left-to-right order.
 */
private val tabs = listOf(
    Tab(Screen.Dashboard.route, "Home", Icons.Default.Home),
    Tab(Screen.Recordings.route, "Calls", Icons.Default.Call),
    Tab(Screen.Credits.route, "Credits", Icons.Default.ShoppingCart),
    Tab(Screen.Profile.route, "Profile", Icons.Default.AccountCircle),
)

/** The four main tabs; tapping another tab hands its route to [onNavigate]. */
@Composable
fun BottomNavBar(currentRoute: String, onNavigate: (String) -> Unit) {
    NavigationBar(containerColor = darkSlate800) {
        tabs.forEach { tab ->
            NavigationBarItem(
                selected = tab.route == currentRoute,
                onClick = { if (tab.route != currentRoute) onNavigate(tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label, style = MaterialTheme.typography.labelSmall) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.White,
                    selectedTextColor = Color.White,
                    indicatorColor = indigo500,
                    unselectedIconColor = textMuted,
                    unselectedTextColor = textMuted,
                ),
            )
        }
    }
}
