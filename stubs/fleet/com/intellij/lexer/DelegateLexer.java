// Stand-in for the host platform: a lexer that forwards everything to another lexer.
package fleet.com.intellij.lexer;

import fleet.com.intellij.psi.tree.IElementType;

public class DelegateLexer extends Lexer {
  private final Lexer delegate;

  public DelegateLexer(Lexer delegate) {
    this.delegate = delegate;
  }

  public Lexer getDelegate() {
    return delegate;
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    delegate.start(buffer, startOffset, endOffset, initialState);
  }

  @Override
  public int getState() {
    return delegate.getState();
  }

  @Override
  public IElementType getTokenType() {
    return delegate.getTokenType();
  }

  @Override
  public int getTokenStart() {
    return delegate.getTokenStart();
  }

  @Override
  public int getTokenEnd() {
    return delegate.getTokenEnd();
  }

  @Override
  public void advance() {
    delegate.advance();
  }

  @Override
  public LexerPosition getCurrentPosition() {
    return delegate.getCurrentPosition();
  }

  @Override
  public void restore(LexerPosition position) {
    delegate.restore(position);
  }

  @Override
  public CharSequence getBufferSequence() {
    return delegate.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return delegate.getBufferEnd();
  }
}
