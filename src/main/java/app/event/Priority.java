/*
 * Priority levels an Event carries; Event's factories use DEFAULT and HIGHEST.
 */
package app.event;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
