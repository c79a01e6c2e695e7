/*
 * Base for asynchronous steps that an OperationQueue runs one at a time, each delivering a Result
 * to an optional callback. attach stores the queue and enqueues; the queue calls begin, which
 * logs, arms a main-looper timeout when timeoutMillis is positive and then runs the subclass's
 * execute. finish, called by the subclass or by the timeout, logs and dequeues, so the next
 * operation may begin before this callback runs. It then clears the queue so later calls return
 * early, cancels pending timeouts and invokes the callback.
 */
package operation;

import android.os.Handler;
import android.os.Looper;

import app.ble.ScanError;
import app.result.Result;
import app.result.ResultCallback;

import util.HexUtils;

/** An asynchronous operation that executes serially within its queue. */
public abstract class Operation<ResultType> {
  private final ResultCallback<ResultType> callback;
  private final int timeoutMillis;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public final int serial;
  private static int serialCounter = 0;
  private OperationQueue queue;
  Operation<?> previous;
  Operation<?> next;

  public Operation(ResultCallback<ResultType> callback, int timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
    this.callback = callback;
    synchronized (Operation.class) {
      // Locking on the class lets concurrent constructors still draw distinct serials: the first
      // operation gets 0, the next 1, and so on.
      this.serial = serialCounter++;
    }
  }

  protected abstract String getName();

  protected abstract void execute();

  protected void onProgress(Object progressUpdate) {}

  public String getDetail() {
    return null;
  }

  public void attach(OperationQueue queue) {
    this.queue = queue;
    queue.enqueue(this);
  }

  void begin() {
    if (queue == null) {
      return;
    }
    queue.logger.debug(this::describeStart);
    if (timeoutMillis > 0) {
      handler.postDelayed(this::onTimeout, timeoutMillis);
    }
    execute();
  }

  protected void finish(Result<ResultType> result) {
    if (queue == null) {
      return;
    }
    queue.logger.debug(() -> describeResult(result));
    queue.dequeue(this);
    queue = null;
    handler.removeCallbacksAndMessages(null);
    if (callback != null) {
      callback.onComplete(result);
    }
  }

  private void onTimeout() {
    finish(ScanError.failure("OperationTimeout"));
  }

  private String describeStart() {
    String result = "Starting operation " + getName() + "[" + this.serial + "]";
    String detail = getDetail();
    if (detail != null) {
      result += ": " + detail;
    }
    return result;
  }

  private String describeResult(Result<ResultType> result) {
    String text;
    if (result.value instanceof byte[]) {
      text = "[" + HexUtils.toHex((byte[]) result.value) + "]";
    } else {
      text = result.toString();
    }
    return "Finished operation " + getName() + "[" + this.serial + "] with result: " + text;
  }
}
