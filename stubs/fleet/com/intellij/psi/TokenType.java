// Stand-in for the host platform: token types shared by all languages.
package fleet.com.intellij.psi;

import fleet.com.intellij.psi.tree.IElementType;

public interface TokenType {
  IElementType WHITE_SPACE = new IElementType("WHITE_SPACE", null);
  IElementType BAD_CHARACTER = new IElementType("BAD_CHARACTER", null);
  /** The type of error elements in a built tree. */
  IElementType ERROR_ELEMENT = new IElementType("ERROR_ELEMENT", null);
}
