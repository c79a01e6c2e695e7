// Stand-in for an outside library's obfuscated transport context (c7.p_2): events are grouped by
// it. Nothing reads its parts here, so it is compared by identity.
package c7;

public class p_2 {
}
