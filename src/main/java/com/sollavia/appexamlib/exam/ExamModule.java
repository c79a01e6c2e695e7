package com.sollavia.appexamlib.exam;

import common.Status;

/**
 * Per-module state stored by ExamManager; subclasses override onUiFeedback to react to UI
 * feedback.
 */
public abstract class ExamModule implements Status {
    protected void onUiFeedback(String uiFeedback) {
        // Default implementation which does nothing
    }
}
