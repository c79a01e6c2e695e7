package app.tasks;

import ah.h_2;

import java.util.concurrent.CancellationException;

import sh.l_2;
import sh.m_2;

import ug.n_2;

import xa.a_2;
import xa.e_2;
import xa.j_2;

import yg.d_2;

import zg.b_2;

public final class TaskAwaitKt {
   /**
    * Delegates with a null a_2 argument; all the work is in awaitInternal.
    */
   public static final <T> Object await(j_2<T> $this$await, d_2<? super T> $completion) {
      return awaitInternal($this$await, null, $completion);
   }

   private static final <T> Object awaitInternal(final j_2<T> $this$awaitInternal, a_2 cancellationToken, d_2<? super T> $completion) {
      // When o() is true the result is read at once, with no suspension: a non-null k() wins, then
      // n(), then l().
      if ($this$awaitInternal.o()) {
         Exception e = $this$awaitInternal.k();
         if (e != null) {
            // Rethrows the exception unchanged, checked ones included, so the caller sees the
            // original type rather than a wrapper.
            throw TaskAwaitKt.<RuntimeException>sneakyThrow(e);
         } else if ($this$awaitInternal.n()) {
            throw new CancellationException("Task " + $this$awaitInternal + " was cancelled normally.");
         } else {
            return $this$awaitInternal.l();
         }
      } else {
         final m_2 cont = new m_2(b_2.b($completion), 1);
         m_2 cont2 = cont;
         cont2.y();
         // The listener runs on TaskExecutor.INSTANCE and resumes cont exactly once, with a
         // failure, the value from l(), or the n() branch.
         $this$awaitInternal.b(TaskExecutor.INSTANCE, new e_2<T>() {
            @Override
            public final void a(j_2<T> it) {
               Exception exception = it.k();
               if (exception == null) {
                  if (it.n()) {
                     l_2.a_2.a(cont, null, 1, null);
                  } else {
                     d_2 continuation = cont;
                     continuation.j(ug.m_2.b(it.l()));
                  }
               } else {
                  d_2 continuation = cont;
                  continuation.j(ug.m_2.b(n_2.a(exception)));
               }

            }
         });
         Object result = cont2.v();
         // Only when v() returned the b_2.c() marker is h_2.c called with the original
         // continuation.
         if (result == b_2.c()) {
            h_2.c($completion);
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
