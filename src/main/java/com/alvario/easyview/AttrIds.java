/*
 * Holds one attribute resource id in a shared public static array.
 */
package com.alvario.easyview;

public final class AttrIds {
	public static final int[] ids = new int[] {
		2130969320
	};
}
