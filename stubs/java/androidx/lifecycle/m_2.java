// Stand-in for an obfuscated androidx.lifecycle owner type (androidx.lifecycle.m_2); nothing here
// calls a member of it.
package androidx.lifecycle;

public interface m_2 {
}
