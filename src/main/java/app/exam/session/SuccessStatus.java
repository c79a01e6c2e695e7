/*
 * Module status with no data of its own, serialized only as the status "success".
 */
package app.exam.session;

import com.sollavia.appexamlib.exam.ModuleStatus;

import serialization.JsonBuilder;

public class SuccessStatus extends ModuleStatus {
    @Override
    public JsonBuilder serialize() {
        return new JsonBuilder().put("status", "success");
    }
}
