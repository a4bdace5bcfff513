// Stand-in for the host platform: helpers over a PsiBuilder.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;

public final class PsiBuilderUtil {
  private PsiBuilderUtil() {
  }

  /**
   * At a left brace, consumes up to its matching right brace (or to the end) and collapses the range into
   * one node of the given type, returning its marker; elsewhere returns null and consumes nothing.
   */
  public static PsiBuilder.Marker parseBlockLazy(PsiBuilder builder, IElementType left, IElementType right, IElementType type) {
    if (builder.getTokenType() != left) return null;
    PsiBuilder.Marker marker = builder.mark();
    int depth = 0;
    do {
      IElementType token = builder.getTokenType();
      if (token == left) depth++;
      else if (token == right) depth--;
      builder.advanceLexer();
    } while (depth > 0 && !builder.eof());
    marker.collapse(type);
    return marker;
  }
}
