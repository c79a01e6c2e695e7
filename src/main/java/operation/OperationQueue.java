package operation;

import app.ble.ScanError;

import app.log.Logger;

/**
 * A linked list of pending operations. Only one (the first element) will be active at a time. When
 * the head finishes, the next operation starts automatically.
 */
public class OperationQueue {
  private Operation<?> head; // first pending operation (will be active)
  private Operation<?> tail; // last pending operation
  final Logger logger;
  /**
   * True while failAll runs. Heads that become active then are not begun; the loop fails them
   * instead.
   */
  private boolean dispatching;

  public OperationQueue(Logger logger) {
    this.logger = Logger.of(logger);
  }

  /** Links an operation at the end of the queue and starts it if it became the head. */
  void enqueue(Operation<?> operation) {
    Operation<?> start = null;
    operation.previous = tail;
    operation.next = null;
    if (head == null) {
      head = operation;
      start = operation;
    }
    if (tail != null) {
      tail.next = operation;
    }
    tail = operation;
    if (start != null && !dispatching) {
      start.begin();
    }
  }

  /**
   * Walks every operation from the head down to the tail issuing a failure. ({@link #dequeue}
   * advances {@code head} as each operation finishes.)
   */
  public void failAll(String prefix, Object detail) {
    dispatching = true;
    // Ends only because each finish dequeues the head. Operations enqueued from callbacks in the
    // meantime are failed too.
    while (head != null) {
      head.finish(ScanError.failureWithDetail(prefix, detail));
    }
    dispatching = false;
  }

  /** Forwards a progress update to the currently active (head) operation, if any. */
  public void progress(Object progressUpdate) {
    Operation<?> active = head;
    if (active != null) {
      active.onProgress(progressUpdate);
    }
  }

  /** Unlinks a finished operation and starts the next pending one if any. */
  void dequeue(Operation<?> operation) {
    // Only removing the head starts a successor; unlinking a middle operation starts nothing.
    Operation<?> nextOp = null;
    if (operation.previous != null) {
      operation.previous.next = operation.next;
    }
    if (operation.next != null) {
      operation.next.previous = operation.previous;
    }
    if (head == operation) {
      head = operation.next;
      nextOp = operation.next;
    }
    if (tail == operation) {
      tail = operation.previous;
    }
    if (nextOp != null && !dispatching) {
      nextOp.begin();
    }
  }
}
