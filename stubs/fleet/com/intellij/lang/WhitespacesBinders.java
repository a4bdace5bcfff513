// Stand-in for the host platform: ready-made edge binders.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.TokenSet;

public final class WhitespacesBinders {
  private WhitespacesBinders() {
  }

  /** Right-edge binder: comments that follow on the same line (no line break before them) go inside the node. */
  public static WhitespacesAndCommentsBinder trailingCommentsBinder(TokenSet comments) {
    return (tokens, atStreamEdge, getter) -> {
      int edge = 0;
      for (int i = 0; i < tokens.size(); i++) {
        if (comments.contains(tokens.get(i))) edge = i + 1;
        if (getter.get(i).toString().indexOf('\n') >= 0) break;
      }
      return edge;
    };
  }
}
