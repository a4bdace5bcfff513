// Stand-in for the host platform: a light view of a parsed node; toString() gives its text.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;

public interface LighterASTNode {
  IElementType getTokenType();

  int getStartOffset();

  int getEndOffset();
}
