// Stand-in for the host platform: a parser that turns a builder's tokens into a tree.
package fleet.com.intellij.lang;

import fleet.com.intellij.psi.tree.IElementType;

public interface PsiParser {
  /** Parses all tokens into a root node of type root and returns the built tree. */
  ASTNode parse(IElementType root, PsiBuilder builder);
}
