/*
 * Fetches the info page for a slug through the session's API object.
 */
package ru.callerex.app.ui.account

import ru.callerex.app.SessionViewModel

internal fun loadInfoPage(session: SessionViewModel, slug: String) =
    session.api.infoPage(slug)
