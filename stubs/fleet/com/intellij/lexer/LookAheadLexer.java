// Stand-in for the host platform: a lexer that caches tokens read ahead from a base lexer.
package fleet.com.intellij.lexer;

import fleet.com.intellij.psi.tree.IElementType;

import java.util.ArrayList;
import java.util.List;

/** Slot 0 of the cache is the current token; each slot keeps a type, its end offset and the base state before it. */
public class LookAheadLexer extends Lexer {
  private final Lexer base;
  private final List<IElementType> types = new ArrayList<>();
  private final List<Integer> ends = new ArrayList<>();
  private final List<Integer> states = new ArrayList<>();
  private int tokenStart;

  public LookAheadLexer(Lexer base) {
    this.base = base;
  }

  /** Appends the base's current token (null at its end) to the cache and advances the base. */
  protected void lookAhead(Lexer base) {
    states.add(base.getState());
    types.add(base.getTokenType());
    ends.add(base.getTokenEnd());
    base.advance();
  }

  protected int getCacheSize() {
    return types.size();
  }

  protected IElementType getCachedType(int i) {
    return types.get(i);
  }

  /** End offset of cached token i. */
  protected int getCachedOffset(int i) {
    return ends.get(i);
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    base.start(buffer, startOffset, endOffset, initialState);
    types.clear();
    ends.clear();
    states.clear();
    tokenStart = startOffset;
    lookAhead(base);
  }

  @Override
  public int getState() {
    return states.get(0);
  }

  @Override
  public IElementType getTokenType() {
    return types.get(0);
  }

  @Override
  public int getTokenStart() {
    return tokenStart;
  }

  @Override
  public int getTokenEnd() {
    return ends.get(0);
  }

  @Override
  public void advance() {
    tokenStart = ends.remove(0);
    types.remove(0);
    states.remove(0);
    if (types.isEmpty()) lookAhead(base);
  }

  @Override
  public LexerPosition getCurrentPosition() {
    int offset = tokenStart, state = getState();
    return new LexerPosition() {
      public int getOffset() {
        return offset;
      }

      public int getState() {
        return state;
      }
    };
  }

  /** Restarts the base at the saved offset and state. */
  @Override
  public void restore(LexerPosition position) {
    start(getBufferSequence(), position.getOffset(), getBufferEnd(), position.getState());
  }

  @Override
  public CharSequence getBufferSequence() {
    return base.getBufferSequence();
  }

  @Override
  public int getBufferEnd() {
    return base.getBufferEnd();
  }
}
