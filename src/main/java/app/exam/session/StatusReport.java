/*
 * Serializable report of the exam status. The status must be non-null, and it is written as its
 * numeric code, for example FINISHED as 4.
 */
package app.exam.session;

import serialization.JsonBuilder;
import serialization.JsonSerializable;

public class StatusReport implements JsonSerializable {
    public ExamStatus status;

    public StatusReport(ExamStatus status) {
        this.status = status;
    }

    @Override
    public JsonBuilder serialize() {
        return new JsonBuilder().put("status", this.status.code);
    }
}
