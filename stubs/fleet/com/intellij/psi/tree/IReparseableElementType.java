// Stand-in for the host platform: a lazy element type whose text may be reparsed on its own.
package fleet.com.intellij.psi.tree;

import fleet.com.intellij.lang.Language;
import fleet.com.intellij.psi.ITokenSequence;

public class IReparseableElementType extends ILazyParseableElementType {
  public IReparseableElementType(String debugName, Language language) {
    super(debugName, language);
  }

  /** Whether tokens [startLexeme, startLexeme + lexemeCount) of the buffer can be reparsed as this node alone. */
  public boolean isParsable(IElementType parentType, CharSequence buffer, ITokenSequence tokens, int startLexeme, int lexemeCount) {
    return true;
  }

  /** True when, over the given tokens, left/right never close more than they opened and end balanced. */
  protected static boolean hasProperBraceBalance(ITokenSequence tokens, int start, int count, IElementType left, IElementType right) {
    int balance = 0;
    for (int i = start; i < start + count; i++) {
      IElementType type = tokens.getTokenType(i);
      if (type == left) balance++;
      else if (type == right && --balance < 0) return false;
    }
    return balance == 0;
  }
}
