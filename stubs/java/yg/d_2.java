// Stand-in for an obfuscated continuation type (yg.d_2): j resumes it with a result, either a
// plain value or a failure made by ug.n_2.a.
package yg;

public interface d_2<T> {
    void j(Object result);
}
