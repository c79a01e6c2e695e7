package app.tasks;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlinx.coroutines.CancellableContinuationImpl;

public final class TaskAwaitKt {
   /**
    * Delegates with a null CancellationToken; all the work is in awaitInternal.
    */
   public static final <T> Object await(Task<T> task, Continuation<? super T> completion) {
      return awaitInternal(task, null, completion);
   }

   private static final <T> Object awaitInternal(final Task<T> task, CancellationToken cancellationToken, Continuation<? super T> completion) {
      // When isComplete() is true the result is read at once, with no suspension: a non-null
      // getException() wins, then isCanceled(), then getResult().
      if (task.isComplete()) {
         Exception e = task.getException();
         if (e != null) {
            // Rethrows the exception unchanged, checked ones included, so the caller sees the
            // original type rather than a wrapper.
            throw TaskAwaitKt.<RuntimeException>sneakyThrow(e);
         } else if (task.isCanceled()) {
            throw new CancellationException("Task " + task + " was cancelled normally.");
         } else {
            return task.getResult();
         }
      } else {
         final CancellableContinuationImpl<T> cont = new CancellableContinuationImpl<>(IntrinsicsKt.intercepted(completion), 1);
         cont.initCancellability();
         // The listener runs on TaskExecutor.INSTANCE and resumes cont exactly once, with a
         // failure, the value from getResult(), or the isCanceled() branch.
         task.addOnCompleteListener(TaskExecutor.INSTANCE, new OnCompleteListener<T>() {
            @Override
            public final void onComplete(Task<T> it) {
               Exception exception = it.getException();
               if (exception == null) {
                  if (it.isCanceled()) {
                     cont.cancel(null);
                  } else {
                     cont.resumeWith(it.getResult());
                  }
               } else {
                  cont.resumeWith(ResultKt.createFailure(exception));
               }

            }
         });
         Object result = cont.getResult();
         // Only when getResult() returned the COROUTINE_SUSPENDED marker is the debug probe told,
         // with the original continuation.
         if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(completion);
         }

         return result;
      }
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
      throw (E) throwable;
   }
}
