// Stand-in for an outside library's obfuscated task completion listener (xa.e_2).
package xa;

public interface e_2<T> {
    void a(j_2<T> task);
}
