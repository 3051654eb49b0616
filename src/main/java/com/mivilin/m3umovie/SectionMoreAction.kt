package com.mivilin.m3umovie

/** Passes the section's category to onMore. */
class SectionMoreAction(
    private val onMore: (String) -> Unit,
    private val sec: Section,
) : (() -> Unit) {
    /**
     * One instance per section fixes which category onMore receives.
     */
    override fun invoke() {
        onMore(sec.category.orEmpty())
    }
}
