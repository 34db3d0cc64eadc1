/*
 * The account pages that open over the root screen: the drawer's rows and the info index name
 * them, and AccountScreen draws the one given. Article carries the slug and title of an info page.
 */
package ru.callerex.app.ui.navigation

sealed class AppPage {
    data object Payment : AppPage()
    data object Trips : AppPage()
    data object Support : AppPage()
    data object Info : AppPage()
    data object Settings : AppPage()
    data object DriverStatistics : AppPage()
    data object Tariffs : AppPage()
    data class Article(val slug: String, val title: String) : AppPage()
}
