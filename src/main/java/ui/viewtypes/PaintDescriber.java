/*
 * Builds a one-line text of a Paint's colour, style, stroke width, text size and anti-alias flag.
 */
package ui.viewtypes;

import android.graphics.Paint;

public final class PaintDescriber {
	/**
	 * Example: "Paint{color=#ff0000ff, style=FILL, strokeWidth=0.0, textSize=12.0, antiAlias=false}".
	 */
	public static String describe(Paint paint) {
		// %08x gives the colour as eight hex digits, alpha first: 0xFF0000FF prints as ff0000ff.
		return "Paint{color=#" + String.format("%08x", paint.getColor())
				+ ", style=" + paint.getStyle()
				+ ", strokeWidth=" + paint.getStrokeWidth()
				+ ", textSize=" + paint.getTextSize()
				+ ", antiAlias=" + paint.isAntiAlias() + "}";
	}
}
