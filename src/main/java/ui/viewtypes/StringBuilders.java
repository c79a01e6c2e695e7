/*
 * Returns a new StringBuilder that already starts with the given prefix.
 */
package ui.viewtypes;

public final class StringBuilders {
	public static StringBuilder newBuilder(String prefix) {
		return new StringBuilder().append(prefix);
	}
}
