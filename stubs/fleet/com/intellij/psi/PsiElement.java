// Stand-in for the host platform: an element of the syntax tree as the language code sees it.
package fleet.com.intellij.psi;

import fleet.com.intellij.lang.ASTNode;

public interface PsiElement {
  ASTNode getNode();

  PsiElement getParent();
}
