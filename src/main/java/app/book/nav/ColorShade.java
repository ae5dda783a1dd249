package app.book.nav;

import android.graphics.Color;

import java.util.Locale;

/**
 * An editable ARGB colour: the colour pickers set red/green/blue directly, and update() moves all
 * three by the brightness offset. Hex strings are "#AARRGGBB", or "#RRGGBB" without includeAlpha.
 */
public class ColorShade {

	public int alpha = 255;
	public int red = 0;
	public int green = 0;
	public int blue = 0;
	public boolean includeAlpha = true;
	private int offset = 0;

	public void setColor(int color) {
		alpha = Color.alpha(color);
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
	}

	public int toColor() {
		return Color.argb(alpha, red, green, blue);
	}

	public String toHexString() {
		if (includeAlpha)
			return String.format(Locale.US, "#%02X%02X%02X%02X", alpha, red, green, blue);
		return String.format(Locale.US, "#%02X%02X%02X", red, green, blue);
	}

	public String toHex() { return toHexString(); }

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/** Adds the offset to each channel, kept within 0..255. */
	public void update() {
		red = clamp(red + offset);
		green = clamp(green + offset);
		blue = clamp(blue + offset);
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	/** Scales each channel of the "#..." colour by scale, then adds offset; returns "#AARRGGBB". */
	public static String shiftBrightness(String color, float scale, int offset) {
		ColorShade shade = new ColorShade();
		shade.setColor(Color.parseColor(color));
		shade.red = clamp(Math.round(shade.red * scale));
		shade.green = clamp(Math.round(shade.green * scale));
		shade.blue = clamp(Math.round(shade.blue * scale));
		shade.setOffset(offset);
		shade.update();
		return shade.toHexString();
	}

	public static String scaleBrightness(String color, float scale) { return shiftBrightness(color, scale, 0); }
}
