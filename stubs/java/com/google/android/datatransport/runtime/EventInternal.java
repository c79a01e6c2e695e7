// Stand-in for an outside library's stored event (com.google.android.datatransport.runtime.EventInternal).
// Nothing reads its parts here, so it is compared by identity.
package com.google.android.datatransport.runtime;

public class EventInternal {
}
