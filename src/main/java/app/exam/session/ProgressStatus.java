/*
 * Module status for ongoing work, with an optional text and an optional progress number. It is
 * serialized as "progress" with its info.
 */
package app.exam.session;

import com.sollavia.appexamlib.exam.ModuleStatus;

import serialization.JsonBuilder;

public class ProgressStatus extends ModuleStatus {
    public final String info;
    public final int progress;

    public ProgressStatus() {
        // -1 marks "no progress value", and serialize passes progress >= 0 as the condition for
        // including the number.
        this(null, -1);
    }

    public ProgressStatus(String info) {
        this(info, -1);
    }

    public ProgressStatus(String info, int progress) {
        this.info = info;
        this.progress = progress;
    }

    @Override
    public JsonBuilder serialize() {
        return new JsonBuilder().put("status", "progress")
                            .put("info", this.info)
                            .putIf("progress", this.progress, this.progress >= 0);
    }
}
