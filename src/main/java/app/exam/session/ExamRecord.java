/*
 * Holds what is known about one started exam: its key, its current status, its metadata JSON, its
 * log level, its start time and its directory under the exam directory. Callers either pass
 * metadata they already have or give a key, and the metadata is then read from that exam's
 * metadata.json. Only status can change after construction.
 */
package app.exam.session;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.sollavia.appexamlib.exam.ExamManager;

import files.FileUtils;
import app.log.LogLevel;

public class ExamRecord {
    public final File examDir;
    public final String examKey;
    public ExamStatus status;
    public final JSONObject metadata;
    public final LogLevel logLevel;
    public final long startTime;

    public ExamRecord(JSONObject metadata, ExamStatus status) throws JSONException {
        // A record only exists for an exam that has left NOT_STARTED, and a null status is refused
        // as well.
        if (status == null || status == ExamStatus.NOT_STARTED) throw new IllegalArgumentException("Invalid status");

        this.metadata = metadata;
        this.status = status;
        // startParams and its examKey are required, so getJSONObject and getString throw
        // JSONException if either is missing. logLevel falls back to INFO, and startTime falls
        // back to -1 when absent.
        JSONObject startParams = metadata.getJSONObject("startParams");
        this.examKey = startParams.getString("examKey");
        this.logLevel = LogLevel.parse(startParams.optString("logLevel"), LogLevel.INFO);
        this.startTime = metadata.optLong("startTime", -1);
        // The directory is the key resolved under the exam directory, the same way as in the
        // key-based constructor.
        this.examDir = new File(ExamManager.getInstance().getExamDirectory(), this.examKey);
    }

    public ExamRecord(String key, ExamStatus status) throws IOException, JSONException {
        if (status == null || status == ExamStatus.NOT_STARTED) throw new IllegalArgumentException("Invalid status");

        this.examKey = key;
        this.status = status;
        this.examDir = new File(ExamManager.getInstance().getExamDirectory(), this.examKey);
        // The file is read as UTF-8 and parsed. A missing or unreadable file throws IOException,
        // and bad JSON throws JSONException. Unlike the other constructor, examKey here comes from
        // the argument, not from startParams.
        this.metadata = new JSONObject(FileUtils.readText(new File(examDir, "metadata.json"), StandardCharsets.UTF_8));

        this.logLevel = LogLevel.parse(metadata.getJSONObject("startParams").optString("logLevel"), LogLevel.INFO);
        this.startTime = metadata.optLong("startTime", -1);
    }
}
