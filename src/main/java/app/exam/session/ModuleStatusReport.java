/*
 * Status report that adds the map of per-module statuses, serialized by key under "modules" next
 * to the numeric exam status code.
 */
package app.exam.session;

import java.util.Map;

import com.sollavia.appexamlib.exam.ModuleStatus;

import serialization.JsonBuilder;

public class ModuleStatusReport extends StatusReport {
    public Map<String, ModuleStatus> modules;

    public ModuleStatusReport(ExamStatus status, Map<String, ModuleStatus> modules) {
        super(status);
        this.modules = modules;
    }

    @Override
    public JsonBuilder serialize() {
        return super.serialize().put("modules", JsonBuilder.fromMap(this.modules));
    }
}
