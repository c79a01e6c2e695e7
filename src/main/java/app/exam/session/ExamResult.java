/*
 * Abstract base for a module's exam result, adding nothing beyond the JSON-serializable contract.
 */
package app.exam.session;

import serialization.JsonSerializable;

public abstract class ExamResult implements JsonSerializable {
}
