// Stand-in for an obfuscated factory type (e7.b_2): a provider (tg.a_2) that makes its value.
package e7;

public interface b_2<T> extends tg.a_2<T> {
}
