/*
 * Splits the text of one comment token into smaller tokens in a single forward pass: start records
 * the buffer and initial state and calls advance, and each advance begins the next token where the
 * last one ended, lexes it in the state the last token chose, and lets token() record its end and
 * the state for the token after it. The state packs the position in the line into its low three
 * bits and the block comment nesting depth above them, so a state of 9 is LINE_START at depth 1.
 * getCurrentPosition and restore save and replay an offset together with that state.
 */
package fleet.com.jetbrains.swift.lexer;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.lexer.LexerPosition;
import fleet.com.intellij.psi.TokenType;
import fleet.com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static fleet.com.jetbrains.swift.SwiftParserTypes.*;

/**
 * Lexes the text of one comment token: its begin and end, spaces, line breaks, content, and the
 * documentation markup at the start of a line (`- Parameter x:`, `- Returns:`, `- x:`, `MARK: -`).
 */
public class SwiftCommentLexer extends Lexer {
  // The state's low 3 bits tell where in a line the lexer is; the rest is the block comment depth.
  private static final int START = 0, LINE_START = 1, TEXT = 2, TAG = 3, MARK = 4, DASH = 5;

  private CharSequence buffer;
  /**
   * state is the state the current token was lexed in and is what getState reports; nextState is
   * the one token() chose for the following token.
   */
  private int end, tokenStart, tokenEnd, state, nextState;
  private IElementType tokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    this.buffer = buffer;
    end = endOffset;
    tokenEnd = startOffset;
    nextState = initialState;
    advance();
  }

  @Override
  public int getState() { return state; }

  @Override
  public @Nullable IElementType getTokenType() { return tokenType; }

  @Override
  public int getTokenStart() { return tokenStart; }

  @Override
  public int getTokenEnd() { return tokenEnd; }

  @Override
  public void advance() {
    tokenStart = tokenEnd;
    state = nextState;
    tokenType = tokenStart < end ? lex(state & 7, state >> 3) : null;
  }

  @Override
  public @NotNull LexerPosition getCurrentPosition() {
    int offset = tokenStart, s = state;
    return new LexerPosition() {
      public int getOffset() { return offset; }
      public int getState() { return s; }
    };
  }

  @Override
  public void restore(@NotNull LexerPosition position) {
    start(buffer, position.getOffset(), end, position.getState());
  }

  @Override
  public @NotNull CharSequence getBufferSequence() { return buffer; }

  @Override
  public int getBufferEnd() { return end; }

  private IElementType lex(int ctx, int depth) {
    int p = tokenStart;
    char c = buffer.charAt(p);
    if (ctx == START && is(p, "//")) return token(p + (at(p + 2) == '/' ? 3 : 2), LINE_START, 0, EOL_COMMENT_BEGIN);
    if (ctx == START && is(p, "/*")) return token(p + (at(p + 2) == '*' && at(p + 3) != '/' ? 3 : 2), LINE_START, 1, BLOCK_COMMENT_BEGIN);
    if (c == ' ' || c == '\t') return token(skip(p, " \t"), ctx, depth, COMMENT_SPACE);
    if (c == '\n' || c == '\r') return token(skip(p, "\r\n"), LINE_START, depth, TokenType.WHITE_SPACE);
    if (depth == 1 && is(p, "*/")) return token(p + 2, TEXT, 0, BLOCK_COMMENT_END);
    if (ctx == TAG || ctx == MARK) {
      return c == ':' ? token(p + 1, ctx == MARK ? DASH : TEXT, depth, COMMENT_COLON) : token(word(p), ctx, depth, COMMENT_IDENTIFIER);
    }
    if (ctx == DASH && c == '-') return token(p + 1, TEXT, depth, COMMENT_TAG_DELIMITER);
    if (ctx == LINE_START) {
      // A leading `*` of a block comment line is content; markup may still follow it.
      if (c == '*' && at(p + 1) != '/') return token(p + 1, LINE_START, depth, COMMENT_CONTENT);
      if (c == '-' && isTag(p + 1)) return token(p + 1, TAG, depth, COMMENT_TAG_DELIMITER);
      if (is(p, "MARK:")) return token(p + 4, MARK, depth, COMMENT_IDENTIFIER);
    }
    // Nested `/*` and `*/` inside a block comment stay content; only the last `*/` ends it.
    while (p < end && " \t\r\n".indexOf(buffer.charAt(p)) < 0) {
      if (depth > 0 && is(p, "/*")) { depth++; p += 2; }
      else if (depth > 0 && is(p, "*/")) { if (depth == 1) break; depth--; p += 2; }
      else p++;
    }
    return token(p, TEXT, depth, COMMENT_CONTENT);
  }

  /** `-` then spaces, then `word:` or `Parameter name:`. */
  private boolean isTag(int p) {
    // `- Returns:` is a word followed by a colon; `- Parameter x:` is the word `parameter` in any
    // case, then spaces, a second word and a colon. At least one space must follow the dash, so
    // `-x:` is not a tag.
    int w = skip(p, " \t"), e = word(w), n = skip(e, " \t");
    if (w == p || e == w) return false;
    return at(e) == ':' || n > e && word(n) > n && at(word(n)) == ':' && buffer.subSequence(w, e).toString().equalsIgnoreCase("parameter");
  }

  private IElementType token(int tokenEnd, int ctx, int depth, IElementType type) {
    this.tokenEnd = tokenEnd;
    nextState = ctx | depth << 3;
    return type;
  }

  private int word(int p) {
    while (p < end && (Character.isLetterOrDigit(buffer.charAt(p)) || buffer.charAt(p) == '_')) p++;
    return p;
  }

  private int skip(int p, String chars) {
    while (p < end && chars.indexOf(buffer.charAt(p)) >= 0) p++;
    return p;
  }

  private char at(int p) { return p < end ? buffer.charAt(p) : 0; }

  private boolean is(int p, String s) {
    return p + s.length() <= end && buffer.subSequence(p, p + s.length()).toString().equals(s);
  }
}
