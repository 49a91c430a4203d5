/*
 * Builds the app's screen graph with Compose Navigation: the start screen depends on the Firebase
 * sign-in state, and each screen's callbacks drive one shared NavController. Signing in or out
 * updates a remembered flag and rebuilds the back stack so the previous auth screen cannot be
 * reached with Back.
 */
package com.lanmetec.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanmetec.app.data.Repository
import com.lanmetec.app.ui.screens.BuyCreditsScreen
import com.lanmetec.app.ui.screens.CallRecordingsScreen
import com.lanmetec.app.ui.screens.DashboardScreen
import com.lanmetec.app.ui.screens.LoginScreen
import com.lanmetec.app.ui.screens.NotificationsScreen
import com.lanmetec.app.ui.screens.ProfileScreen
import com.lanmetec.app.ui.screens.SupportTicketsScreen
import com.google.firebase.auth.FirebaseAuth

@Composable
fun AppNavigation(deepLinkRoute: String? = null) {
    val navController = rememberNavController()
    val auth = remember { FirebaseAuth.getInstance() }
    val isLoggedIn = remember { mutableStateOf(auth.currentUser != null) }
    // A signed-in user with no deepLinkRoute starts on Dashboard, and with one starts on that
    // route. A signed-out user always starts on Login, even if a deep link was given.
    val startDestination = if (isLoggedIn.value) (deepLinkRoute ?: Screen.Dashboard.route) else Screen.Login.route

    NavHost(navController = navController, startDestination = startDestination) {
        // Removing Login itself (inclusive) means Back from Dashboard leaves the app instead of
        // reopening Login.
        composable(Screen.Login.route) { LoginScreen { isLoggedIn.value = true; navController.navigate(Screen.Dashboard.route) { popUpTo(Screen.Login.route) { inclusive = true } } } }
        // Each top-level route pops back to Dashboard, saving state. launchSingleTop plus
        // restoreState keeps one copy of each route and brings back its saved state. The same
        // lambda is repeated for Recordings, Credits and Profile.
        composable(Screen.Dashboard.route) { DashboardScreen(onNavigate = { r -> navController.navigate(r) { popUpTo(Screen.Dashboard.route) { saveState = true }; launchSingleTop = true; restoreState = true } }, onNotificationsClick = { navController.navigate(Screen.Notifications.route) }) }
        composable(Screen.Recordings.route) { CallRecordingsScreen(onNavigate = { r -> navController.navigate(r) { popUpTo(Screen.Dashboard.route) { saveState = true }; launchSingleTop = true; restoreState = true } }) }
        composable(Screen.Credits.route) { BuyCreditsScreen(onNavigate = { r -> navController.navigate(r) { popUpTo(Screen.Dashboard.route) { saveState = true }; launchSingleTop = true; restoreState = true } }, onBack = { navController.popBackStack() }) }
        // Sign-out clears the whole back stack with popUpTo(0) inclusive, so Login is left as the
        // only entry.
        composable(Screen.Profile.route) { ProfileScreen(onNavigate = { r -> navController.navigate(r) { popUpTo(Screen.Dashboard.route) { saveState = true }; launchSingleTop = true; restoreState = true } }, onOpenNotifications = { navController.navigate(Screen.Notifications.route) }, onOpenSupportTickets = { navController.navigate(Screen.Support.route) }, onSignOut = { Repository.signOut(); isLoggedIn.value = false; navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } } }) }
        // Notifications and Support are pushed without options, so popBackStack returns to
        // whichever screen opened them.
        composable(Screen.Notifications.route) { NotificationsScreen(onBackClick = { navController.popBackStack() }) }
        composable(Screen.Support.route) { SupportTicketsScreen(onBack = { navController.popBackStack() }) }
    }
}
