// Stand-in for the host platform: decides which whitespace and comments next to a node's edge go inside it.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;

import java.util.List;

public interface WhitespacesAndCommentsBinder {
  interface TokenTextGetter {
    CharSequence get(int i);
  }

  /**
   * tokens are the whitespace and comments next to the edge, in text order; the result is the index in
   * tokens where the edge goes (0: before all, tokens.size(): after all). atStreamEdge: they touch the
   * start (left edge) or the end (right edge) of the text.
   */
  int getEdgePosition(List<? extends IElementType> tokens, boolean atStreamEdge, TokenTextGetter getter);
}
