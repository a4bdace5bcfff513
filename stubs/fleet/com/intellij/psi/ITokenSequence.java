// Stand-in for the host platform: a sequence of lexed token types.
package fleet.com.intellij.psi;

import fleet.com.intellij.psi.tree.IElementType;

public interface ITokenSequence {
  IElementType getTokenType(int i);

  int getTokenCount();
}
