// Stand-in for an outside library's obfuscated cancellation token (xa.a_2); only passed around.
package xa;

public interface a_2 {
}
