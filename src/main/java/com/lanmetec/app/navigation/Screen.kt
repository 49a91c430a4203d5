/*
 * Lists the fixed navigation destinations, each a singleton holding its route string.
 */
package com.lanmetec.app.navigation

/**
 * Being sealed lets a `when` over Screen be exhaustive without an else branch.
 */
sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Dashboard : Screen("dashboard")
    object Recordings : Screen("recordings")
    object Support : Screen("support")
    object Credits : Screen("credits")
    object Profile : Screen("profile")
    object Notifications : Screen("notifications")
}
