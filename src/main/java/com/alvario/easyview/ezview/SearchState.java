/*
 * Static fields shared process-wide; BookView.openFileAt stores the file, page and offset here.
 */
package com.alvario.easyview.ezview;

public class SearchState {
	public static String query = "";
	public static int page = -1;
	public static int offset = 0;

	public static void reset() {
		query = "";
		page = -1;
		offset = 0;
	}
}
