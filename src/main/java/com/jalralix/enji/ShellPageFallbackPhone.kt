package com.jalralix.enji

// Switches to the Library page when the current page is not among the visible ones.
suspend fun shellPageFallbackPhone(visible: List<App_Page>, draft: App_ShellDraft) {
    if (visible.contains(draft.page)) {
        return
    }
    // An empty list also lands here; Library is set without checking membership.
    draft.page = App_Page.Library
}
