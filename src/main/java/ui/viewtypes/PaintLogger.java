/*
 * Appends the paint's description and the separator to out, then debug-logs everything out holds
 * so far.
 */
package ui.viewtypes;

import android.graphics.Paint;
import android.util.Log;

public final class PaintLogger {
	public static void appendAndLog(Paint paint, StringBuilder out, char separator, String logTag) {
		out.append(PaintDescriber.describe(paint)).append(separator);
		Log.d(logTag, out.toString());
	}
}
