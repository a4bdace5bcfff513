// Stand-in for the host platform: character sequence helpers.
package fleet.com.intellij.util.text;

public final class CharArrayUtil {
  private CharArrayUtil() {
  }

  /** Index of the nearest char of chars at or before offset, or -1. */
  public static int shiftBackwardUntil(CharSequence buffer, int offset, String chars) {
    for (int i = offset; i >= 0; i--) {
      if (chars.indexOf(buffer.charAt(i)) >= 0) return i;
    }
    return -1;
  }
}
