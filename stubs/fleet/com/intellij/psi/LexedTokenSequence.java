// Stand-in for the host platform: all tokens a lexer gives for a text.
package fleet.com.intellij.psi;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.psi.tree.IElementType;

import java.util.Arrays;

public final class LexedTokenSequence implements ITokenSequence {
  private IElementType[] types = new IElementType[64];
  private int[] starts = new int[65];
  private int count;

  /** Lexes the whole text at once. */
  public LexedTokenSequence(Lexer lexer, CharSequence text) {
    for (lexer.start(text); lexer.getTokenType() != null; lexer.advance()) {
      if (count == types.length) {
        types = Arrays.copyOf(types, count * 2);
        starts = Arrays.copyOf(starts, count * 2 + 1);
      }
      types[count] = lexer.getTokenType();
      starts[count++] = lexer.getTokenStart();
    }
    starts[count] = text.length();
  }

  @Override
  public IElementType getTokenType(int i) {
    return types[i];
  }

  @Override
  public int getTokenCount() {
    return count;
  }

  /** Start offset of token i; the text length for i == getTokenCount(). */
  public int getTokenStart(int i) {
    return starts[i];
  }
}
