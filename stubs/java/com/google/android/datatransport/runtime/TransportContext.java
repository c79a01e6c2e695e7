// Stand-in for an outside library's transport context (com.google.android.datatransport.runtime.TransportContext):
// events are grouped by it. Nothing reads its parts here, so it is compared by identity.
package com.google.android.datatransport.runtime;

public class TransportContext {
}
