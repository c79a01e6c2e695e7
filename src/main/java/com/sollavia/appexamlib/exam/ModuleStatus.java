package com.sollavia.appexamlib.exam;

import serialization.JsonSerializable;

/**
 * Per-module state stored by ExamManager; subclasses override onUiFeedback to react to UI
 * feedback.
 */
public abstract class ModuleStatus implements JsonSerializable {
    protected void onUiFeedback(String uiFeedback) {
        // Default implementation which does nothing
    }
}
