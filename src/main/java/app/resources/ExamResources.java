/*
 * Holds the numeric resource id of the exam layout as a compile-time constant.
 */
package app.resources;

public  final class ExamResources {
    public static final int examLayoutId = 2131820571;
}
