package com.alvario.easyview.support;

/** The reading history shown on the browser's history tab (page 1). */
public final class RecentList
{
	private RecentList()
	{
	}

	/** Marks the history page for reloading after an entry changed, refreshing it if shown. */
	public static void update()
	{
		PageSelector.setPageSelected(1, true);
	}
}
