package app.book.nav;

/**
 * Key names that ExtensionResolver hands to FileUtils.decodeByte for its encoded asset.
 * They exist only so that code compiles: no key is held here and nothing is decoded with them,
 * so ExtensionResolver runs its own fallback.
 */
public final class ShiftKey {

	public static final int smLeft = 0;
	public static final int smRight = 0;

	private ShiftKey() {}
}
