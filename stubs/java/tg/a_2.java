// Stand-in for an obfuscated provider type (tg.a_2): get gives a value each time it is called.
package tg;

public interface a_2<T> {
    T get();
}
