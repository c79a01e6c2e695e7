/*
 * Status report that also serializes each module's result, under its map key, inside "modules"
 * next to the status code.
 */
package app.exam.session;

import java.util.Map;

import serialization.JsonBuilder;

public class ModuleResultsReport extends StatusReport {
    public Map<String, ExamResult> modules;

    public ModuleResultsReport(ExamStatus status, Map<String, ExamResult> modules) {
        super(status);
        this.modules = modules;
    }

    @Override
    public JsonBuilder serialize() {
        return super.serialize().put("modules", JsonBuilder.fromMap(this.modules));
    }
}
