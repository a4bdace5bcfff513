// Stand-in for the host platform: a node of the built syntax tree.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.TokenSet;

public interface ASTNode {
  IElementType getElementType();

  String getText();

  int getStartOffset();

  int getTextLength();

  /** Null for a leaf; a lazy node is parsed here first. */
  ASTNode getFirstChildNode();

  ASTNode getTreeNext();

  /** The children whose type is in filter, or all children for a null filter. */
  ASTNode[] getChildren(TokenSet filter);

  /** The message of an error element, null for other nodes. */
  String getErrorMessage();
}
