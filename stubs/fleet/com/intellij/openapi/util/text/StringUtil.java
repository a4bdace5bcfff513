// Stand-in for the host platform: string helpers.
package fleet.com.intellij.openapi.util.text;

public final class StringUtil {
  private StringUtil() {
  }

  /** Whether text[start, end) holds c. */
  public static boolean contains(CharSequence text, int start, int end, char c) {
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == c) return true;
    }
    return false;
  }
}
