/*
 * Marks a page of the shared static pager as selected by index and can refresh it. Refreshing
 * happens only in the visible-only mode and only for the page the pager currently shows; the
 * fixed-index helpers never refresh.
 */
package com.alvario.easyview.support;

import com.alvario.easyview.filebrowser.PagerAdapter;

/** Marks pages of the browser pager as selected. */
public final class PageSelector
{
	/**
	 * Must be assigned before use; while it is null every call here does nothing.
	 */
	public static PagerAdapter pager;
	public static void setPageSelected(final int pageIndex, boolean visibleOnly)
	{
		// Any exception thrown by the pager calls is caught and dropped, so the caller never sees
		// a failure.
		try {
			if (pager == null) return;
			pager.getPage(pageIndex).setSelected(true);
			// Refresh needs both visibleOnly and a match with the shown page; for example, index 2
			// with page 0 shown stops here.
			if (!visibleOnly || pager.getSelectedIndex() != pageIndex) return;
			pager.getPage(pageIndex).refresh();
		} catch (Exception e1) {
		}
	}
	public static void selectPage2()
	{
		setPageSelected(2, false);
	}
	public static void selectPage3()
	{
		setPageSelected(3, false);
	}
	public static void selectPage0()
	{
		setPageSelected(0, false);
	}
	public static void resetPages()
	{
		// Page 1 is marked before page 0.
		setPageSelected(1, false);
		setPageSelected(0, false);
	}
	/** Refreshes the page the pager shows. */
	public static void refresh()
	{
		if (pager != null) setPageSelected(pager.getSelectedIndex(), true);
	}
}
