// Stand-in for an outside library's cancellation token (com.google.android.gms.tasks.CancellationToken);
// only passed around.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
