// Stand-in for an outside library's obfuscated stored event (c7.i_2). Nothing reads its parts
// here, so it is compared by identity.
package c7;

public class i_2 {
}
