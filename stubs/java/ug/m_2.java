// Stand-in for an obfuscated result type (ug.m_2): b wraps a value as a successful result, which
// is the value itself.
package ug;

public final class m_2 {
    private m_2() {
    }

    public static Object b(Object value) {
        return value;
    }
}
