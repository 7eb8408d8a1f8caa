package com.jalralix.enji

// Switches to the Local page when the current page is not among the visible ones.
suspend fun shellPageFallbackDesktop(visible: List<App_Page>, draft: App_ShellDraft) {
    if (visible.contains(draft.page)) {
        return
    }
    // An empty list also lands here; Local is set without checking membership.
    draft.page = App_Page.Local
}
