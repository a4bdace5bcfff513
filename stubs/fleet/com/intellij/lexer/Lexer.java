// Stand-in for the host platform: a lexer, a cursor over the tokens of a buffer range.
package fleet.com.intellij.lexer;

import fleet.com.intellij.psi.tree.IElementType;

public abstract class Lexer {
  /** Starts lexing buffer[startOffset, endOffset) in the given state. */
  public abstract void start(CharSequence buffer, int startOffset, int endOffset, int initialState);

  /** Starts lexing the whole buffer in state 0. */
  public void start(CharSequence buffer) {
    start(buffer, 0, buffer.length(), 0);
  }

  public abstract int getState();

  /** The current token type, null at the end. */
  public abstract IElementType getTokenType();

  public abstract int getTokenStart();

  public abstract int getTokenEnd();

  public String getTokenText() {
    return getBufferSequence().subSequence(getTokenStart(), getTokenEnd()).toString();
  }

  public abstract void advance();

  public abstract LexerPosition getCurrentPosition();

  public abstract void restore(LexerPosition position);

  public abstract CharSequence getBufferSequence();

  public abstract int getBufferEnd();
}
