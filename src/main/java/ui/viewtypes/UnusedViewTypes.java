/*
 * Declares an empty final class holding no fields or methods.
 */
package ui.viewtypes;

public final class UnusedViewTypes {}
