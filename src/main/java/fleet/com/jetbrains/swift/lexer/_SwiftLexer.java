package fleet.com.jetbrains.swift.lexer;

import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.SwiftCompilerSettings;
import kotlin.ranges.IntRange;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static fleet.com.intellij.psi.StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN;
import static fleet.com.intellij.psi.StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN;
import static fleet.com.intellij.psi.TokenType.BAD_CHARACTER;
import static fleet.com.intellij.psi.TokenType.WHITE_SPACE;
import static fleet.com.jetbrains.swift.SwiftParserTypes.*;
import static fleet.com.jetbrains.swift.utils.SwiftLexingUtilsKt.findRangeOfBareSlashRegexOrNullIfItIsNotRegex;
import static fleet.com.jetbrains.swift.utils.SwiftLexingUtilsKt.tokenizeRegexContent;

/**
 * The Swift scanner, written by hand in the shape of a generated one: {@link #reset} starts it, each {@link #advance}
 * returns the next token type (null at the end) spanning {@link #getTokenStart} to {@code getTokenStart() + yylength()}.
 * Tokens queued in {@link #tokenQueue} are served first. Strings and interpolations nest on a stack of modes.
 */
public abstract class _SwiftLexer {
  public record TokenBufferItem(IElementType token, int size) {}

  private static final Map<String, IElementType> WORDS = new HashMap<>();
  static {
    String[] words = ("class deinit enum extension func import init let protocol static struct subscript typealias var " +
                      "break case continue default do else fallthrough if in for return switch where while as is super " +
                      "self Self operator private fileprivate internal public inout false true nil repeat guard throws " +
                      "rethrows catch try defer throw associatedtype Any precedencegroup " +
                      "#if #elseif #else #endif #file #filePath #fileID #line #column #function").split(" ");
    IElementType[] types = {CLASS, DEINIT, ENUM, EXTENSION, FUNC, IMPORT, INIT, LET, PROTOCOL, STATIC, STRUCT, SUBSCRIPT,
      TYPEALIAS, VAR, BREAK, CASE, CONTINUE, DEFAULT, DO, ELSE, FALLTHROUGH, IF, IN, FOR, RETURN, SWITCH, WHERE, WHILE,
      AS, IS, SUPER, INSTANCE_SELF, CLASS_SELF, OPERATOR, PRIVATE, FILEPRIVATE, INTERNAL, PUBLIC, INOUT, FALSE, TRUE, NIL,
      REPEAT, GUARD, THROWS, RETHROWS, CATCH, TRY, DEFER, THROW, ASSOCIATEDTYPE, ANY, PRECEDENCEGROUP,
      COND_IF, COND_ELSE_IF, COND_ELSE, COND_END_IF, FILE, FILE_PATH, FILE_ID, LINE, COLUMN, FUNCTION};
    for (int i = 0; i < words.length; i++) WORDS.put(words[i], types[i]);
  }
  private static final IElementType[] PUNCTUATION = {L_PAREN, R_PAREN, L_BRACKET, R_BRACKET, L_CURLY, R_CURLY, COMMA,
    COLON, SEMICOLON, AT, BACKSLASH};
  private static final IElementType[] NAMED_OPERATORS = {DOT, EQUAL, LESS, MORE, AND, MINUS, EXCL, QUESTION_MARK};
  // Inclusive code point ranges, two chars a range, of the language reference's character classes (BMP part).
  private static final String IDENTIFIER_HEAD = "AZaz__\u00A8\u00A8\u00AA\u00AA\u00AD\u00AD\u00AF\u00AF\u00B2\u00B5" +
    "\u00B7\u00BA\u00BC\u00BE\u00C0\u00D6\u00D8\u00F6\u00F8\u02FF\u0370\u167F\u1681\u180D\u180F\u1DBF\u1E00\u1FFF" +
    "\u200B\u200D\u202A\u202E\u203F\u2040\u2054\u2054\u2060\u20CF\u2100\u218F\u2460\u24FF\u2776\u2793\u2C00\u2DFF" +
    "\u2E80\u2FFF\u3004\u3007\u3021\u302F\u3031\u303F\u3040\uD7FF\uF900\uFD3D\uFD40\uFDCF\uFDF0\uFE1F\uFE30\uFE44" +
    "\uFE47\uFFFD";
  private static final String COMBINING = "\u0300\u036F\u1DC0\u1DFF\u20D0\u20FF\uFE20\uFE2F";
  private static final String OPERATOR_HEADS = "//==--++!!**%%<<>>&&||^^~~??..\u00A1\u00A7\u00A9\u00A9\u00AB\u00AC" +
    "\u00AE\u00AE\u00B0\u00B1\u00B6\u00B6\u00BB\u00BB\u00BF\u00BF\u00D7\u00D7\u00F7\u00F7\u2016\u2017\u2020\u2027" +
    "\u2030\u203E\u2041\u2053\u2055\u205E\u2190\u23FF\u2500\u2775\u2794\u2BFF\u2E00\u2E7F\u3001\u3003\u3008\u3020" +
    "\u3030\u3030";
  private static final String DEC = "0123456789", HEX = "0123456789abcdefABCDEF";
  // Kinds of mode frames: {kind, number of raw string hashes} or {INTERPOLATION, open parentheses}.
  private static final int SINGLE_LINE_STRING = 0, MULTILINE_STRING = 1, INTERPOLATION = 2;

  private final Deque<TokenBufferItem> tokenQueue = new ArrayDeque<>();
  private final Deque<int[]> modes = new ArrayDeque<>();
  private CharSequence buffer = "";
  private int end, pos, tokenStart, operatorRunEnd;
  private boolean lineStart;

  public void reset(CharSequence buffer, int start, int end, int initialState) {
    this.buffer = buffer;
    this.end = end;
    pos = tokenStart = operatorRunEnd = start;
    tokenQueue.clear();
    modes.clear();
    lineStart = false;
    onReset();
  }

  protected void onReset() {}

  /** Whether a bare-slash regex starting at the current token would rather be read as operators. */
  protected abstract boolean atThisPointARegexWouldBeAnOperator(boolean isFollowedByWhiteSpace, IntRange prefixOperatorRange);

  public CharSequence getBuffer() {
    return buffer;
  }

  public int getTokenStart() {
    return tokenStart;
  }

  public int getBufferEnd() {
    return end;
  }

  public int yylength() {
    return pos - tokenStart;
  }

  public IElementType advance() {
    tokenStart = pos;
    if (!tokenQueue.isEmpty()) return nextQueued();
    if (pos >= end) return null;
    boolean atLineStart = lineStart;
    lineStart = false;
    int[] mode = modes.peek();
    if (mode != null && mode[0] == SINGLE_LINE_STRING && isLineBreak(at(pos))) {
      modes.pop(); // an unterminated single-line string ends at the line break
      mode = modes.peek();
    }
    return mode == null || mode[0] == INTERPOLATION ? code(mode) : string(mode, atLineStart);
  }

  private IElementType nextQueued() {
    TokenBufferItem item = tokenQueue.poll();
    pos += item.size();
    return item.token();
  }

  private IElementType code(int[] interpolation) {
    char c = at(pos);
    if (isSpace(c)) {
      while (pos < end && isSpace(at(pos))) pos++;
      return WHITE_SPACE;
    }
    if (c == '/' && at(pos + 1) == '/' || c == '#' && pos == 0 && at(1) == '!') {
      while (pos < end && !isLineBreak(at(pos))) pos++;
      return c == '#' ? SHEBANG_COMMENT : EOL_COMMENT;
    }
    if (c == '/' && at(pos + 1) == '*') {
      int depth = 0;
      do {
        if (startsWith(pos, "/*")) { depth++; pos += 2; }
        else if (startsWith(pos, "*/")) { depth--; pos += 2; }
        else pos++;
      }
      while (depth > 0 && pos < end);
      return BLOCK_COMMENT;
    }
    if (c == '#') return hash();
    if (c == '"') return stringBegin(0);
    if (c >= '0' && c <= '9') return number(pos > 0 && buffer.charAt(pos - 1) == '.');
    int punctuation = "()[]{},:;@\\".indexOf(c);
    if (punctuation >= 0) {
      pos++;
      if (interpolation != null && c == '(') interpolation[1]++;
      if (interpolation != null && c == ')' && --interpolation[1] == 0) modes.pop();
      return PUNCTUATION[punctuation];
    }
    if (c == '`') {
      int e = identifierEnd(pos + 1);
      if (e > pos + 1 && at(e) == '`') {
        pos = e + 1;
        return IDENTIFIER;
      }
    }
    int cp = Character.codePointAt(buffer, pos);
    if (c == '$' || isIdentifierHead(cp)) {
      int start = pos;
      pos = identifierEnd(pos + Character.charCount(cp));
      IElementType keyword = WORDS.get(buffer.subSequence(start, pos).toString());
      return keyword != null ? keyword : IDENTIFIER;
    }
    if (isOperatorCharacter(cp)) return operator(cp);
    pos += Character.charCount(cp);
    return BAD_CHARACTER;
  }

  /** `#word` tokens, `#"` raw strings, `#/` regexes, else a lone HASH. */
  private IElementType hash() {
    int hashes = 1;
    while (at(pos + hashes) == '#') hashes++;
    if (at(pos + hashes) == '"') return stringBegin(hashes);
    if (at(pos + hashes) == '/') return regex(hashes);
    int e = identifierEnd(pos + 1);
    IElementType word = WORDS.get(buffer.subSequence(pos, e).toString());
    pos = word != null ? e : pos + 1;
    return word != null ? word : HASH;
  }

  /** `#/.../#` with as many hashes on both sides; multiline when `#/` ends its line; unclosed: no REGEX_END. */
  private IElementType regex(int hashes) {
    int contentStart = pos + hashes + 1, i = contentStart, close = -1;
    boolean multiline = isLineBreak(at(contentStart));
    String delimiter = "/" + "#".repeat(hashes);
    while (i < end && (multiline || !isLineBreak(at(i)))) {
      if (startsWith(i, delimiter)) {
        close = i;
        break;
      }
      i += at(i) == '\\' && i + 1 < end && !isLineBreak(at(i + 1)) ? 2 : 1;
    }
    tokenQueue.addAll(tokenizeRegexContent(buffer.subSequence(contentStart, i)));
    if (close >= 0) tokenQueue.add(new TokenBufferItem(REGEX_END, delimiter.length()));
    pos = contentStart;
    return REGEX_BEGIN;
  }

  private IElementType stringBegin(int hashes) {
    boolean multiline = startsWith(pos + hashes, "\"\"\"");
    pos += hashes + (multiline ? 3 : 1);
    modes.push(new int[]{multiline ? MULTILINE_STRING : SINGLE_LINE_STRING, hashes});
    return multiline ? IMULTILINE_STRING_BEGIN : ISTRING_BEGIN;
  }

  private IElementType string(int[] mode, boolean atLineStart) {
    boolean multiline = mode[0] == MULTILINE_STRING;
    int hashes = mode[1];
    char c = at(pos);
    if (isLineBreak(c)) { // only in a multiline string: a line break on its own, then each indent char alone
      pos += c == '\r' && at(pos + 1) == '\n' ? 2 : 1;
      lineStart = true;
      return WHITE_SPACE;
    }
    if (atLineStart && (c == ' ' || c == '\t')) {
      pos++;
      lineStart = true;
      return IMULTILINE_STRING_INDENT;
    }
    if (closesString(pos, multiline, hashes)) {
      pos += (multiline ? 3 : 1) + hashes;
      modes.pop();
      return multiline ? IMULTILINE_STRING_END : ISTRING_END;
    }
    if (c == '\\' && hashesAt(pos + 1, hashes)) return escape(multiline, pos + 1 + hashes);
    while (pos < end && !isLineBreak(c = at(pos)) && !(c == '\\' && hashesAt(pos + 1, hashes)) &&
           !closesString(pos, multiline, hashes)) {
      pos++;
    }
    return ISTRING_CONTENT;
  }

  /** An escape whose `\` and raw string hashes end just before {@code e}. */
  private IElementType escape(boolean multiline, int e) {
    char c = at(e);
    if (c == '(') { // the interpolation's parentheses and content are lexed as code
      pos = e;
      modes.push(new int[]{INTERPOLATION, 0});
      return ISTRING_ESCAPE;
    }
    if ("0\\tnr\"'".indexOf(c) >= 0) {
      pos = e + 1;
      return ISTRING_ESCAPE_SEQUENCE;
    }
    if (c == 'u') {
      int i = e + 1, digits = 0;
      boolean braced = at(i) == '{';
      if (braced) i++;
      for (; i < end && HEX.indexOf(at(i)) >= 0; i++) digits++;
      boolean closed = braced && at(i) == '}';
      pos = closed ? i + 1 : i;
      return closed && digits > 0 && digits <= 8 ? ISTRING_ESCAPE_SEQUENCE : INVALID_UNICODE_ESCAPE_TOKEN;
    }
    int i = e;
    while (multiline && (at(i) == ' ' || at(i) == '\t')) i++;
    if (multiline && isLineBreak(at(i))) { // line continuation; the line break stays a token of its own
      pos = i;
      return ISTRING_ESCAPE_SEQUENCE;
    }
    pos = e < end && !isLineBreak(c) ? e + Character.charCount(Character.codePointAt(buffer, e)) : e;
    return INVALID_CHARACTER_ESCAPE_TOKEN;
  }

  private IElementType number(boolean afterDot) {
    char radix = at(pos + 1);
    String digits = radix == 'b' ? "01" : radix == 'o' ? "01234567" : radix == 'x' ? HEX : null;
    if (at(pos) == '0' && digits != null && digits.indexOf(at(pos + 2)) >= 0) {
      pos = skipDigits(pos + 2, digits);
      if (radix != 'x') return radix == 'b' ? BINARY_LITERAL : OCTAL_LITERAL;
      int e = at(pos) == '.' && HEX.indexOf(at(pos + 1)) >= 0 && !afterDot ? skipDigits(pos + 1, HEX) : pos;
      int exponent = exponentEnd(e, 'p');
      if (exponent == e) return HEXADECIMAL_LITERAL; // a hex float needs its exponent
      pos = exponent;
      return FLOATING_POINT_LITERAL_HEX;
    }
    pos = skipDigits(pos, DEC);
    int e = pos;
    // after a dot (`t.0.1`) a number is a tuple index, without fraction
    if (at(e) == '.' && DEC.indexOf(at(e + 1)) >= 0 && !afterDot) e = skipDigits(e + 1, DEC);
    e = exponentEnd(e, 'e');
    boolean floating = e > pos;
    pos = e;
    return floating ? FLOATING_POINT_LITERAL_DEC : DECIMAL_LITERAL;
  }

  private int exponentEnd(int i, char letter) {
    if (Character.toLowerCase(at(i)) != letter) return i;
    int e = at(i + 1) == '+' || at(i + 1) == '-' ? i + 2 : i + 1;
    return DEC.indexOf(at(e)) >= 0 ? skipDigits(e, DEC) : i;
  }

  private int skipDigits(int i, String digits) {
    while (i < end && (digits.indexOf(at(i)) >= 0 || at(i) == '_')) i++;
    return i;
  }

  /** One operator character (all are in the BMP) a token; at the start of an operator run, a bare-slash regex in it is queued instead. */
  private IElementType operator(int cp) {
    if (pos >= operatorRunEnd) {
      int e = pos;
      while (isOperatorCharacter(at(e))) e++;
      operatorRunEnd = e;
      if (queueBareSlashRegex(e)) return nextQueued();
    }
    pos++;
    return operatorType(cp);
  }

  private boolean queueBareSlashRegex(int runEnd) {
    if (!SwiftCompilerSettings.supportsBareSlashRegex(SwiftCompilerSettings.getCompilerVersion())) return false;
    IntRange content = findRangeOfBareSlashRegexOrNullIfItIsNotRegex(buffer, new IntRange(pos, runEnd - 1));
    // a regex never starts with whitespace, so its slash is not followed by any
    if (content == null || atThisPointARegexWouldBeAnOperator(false, new IntRange(pos, content.getFirst() - 2))) return false;
    for (int i = pos; i < content.getFirst() - 1; i++) tokenQueue.add(new TokenBufferItem(operatorType(at(i)), 1));
    tokenQueue.add(new TokenBufferItem(BARE_SLASH_REGEX_BEGIN, 1));
    tokenQueue.addAll(tokenizeRegexContent(buffer.subSequence(content.getFirst(), content.getLast() + 1)));
    tokenQueue.add(new TokenBufferItem(BARE_SLASH_REGEX_END, 1));
    return true;
  }

  private static IElementType operatorType(int cp) {
    int named = ".=<>&-!?".indexOf(cp);
    return named >= 0 ? NAMED_OPERATORS[named] : inRanges(OPERATOR_HEADS, cp) ? OPERATOR_HEAD : OPERATOR_CHAR;
  }

  private int identifierEnd(int i) {
    while (i < end) {
      int cp = Character.codePointAt(buffer, i);
      if (!isIdentifierHead(cp) && !inRanges(COMBINING, cp) && (cp < '0' || cp > '9')) break;
      i += Character.charCount(cp);
    }
    return i;
  }

  private static boolean isIdentifierHead(int cp) {
    return cp >= Character.MIN_SUPPLEMENTARY_CODE_POINT ? cp <= 0xEFFFD && (cp & 0xFFFF) <= 0xFFFD : inRanges(IDENTIFIER_HEAD, cp);
  }

  private static boolean isOperatorCharacter(int cp) {
    return inRanges(OPERATOR_HEADS, cp) || inRanges(COMBINING, cp) || cp >= 0xFE00 && cp <= 0xFE0F;
  }

  private static boolean inRanges(String ranges, int cp) {
    for (int i = 0; i < ranges.length(); i += 2) {
      if (cp >= ranges.charAt(i) && cp <= ranges.charAt(i + 1)) return true;
    }
    return false;
  }

  private boolean closesString(int i, boolean multiline, int hashes) {
    return startsWith(i, multiline ? "\"\"\"" : "\"") && hashesAt(i + (multiline ? 3 : 1), hashes);
  }

  private boolean hashesAt(int i, int hashes) {
    return startsWith(i, "#".repeat(hashes));
  }

  private boolean startsWith(int i, String text) {
    for (int k = 0; k < text.length(); k++) {
      if (at(i + k) != text.charAt(k)) return false;
    }
    return true;
  }

  /** The char at {@code i}, or 0 past the end. */
  private char at(int i) {
    return i < end ? buffer.charAt(i) : 0;
  }

  private static boolean isLineBreak(char c) {
    return c == '\n' || c == '\r';
  }

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000B' || c == '\f';
  }
}
