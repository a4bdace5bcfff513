package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.PsiBuilder;

import static fleet.com.jetbrains.swift.SwiftParserTypes.*;
import static fleet.com.jetbrains.swift.parser.SwiftParserUtil.*;

/**
 * SKELETON (temporary: joined into SwiftParser when both parts are done; every body here is a
 * placeholder that the owner of this file replaces). Owner: statements, conditions, patterns,
 * expressions, literals, closures, strings and regexes.
 */
public class SwiftParserExpressions {
  /** A whole expression (try/await prefixes, binary chains, ternary, is/as), in a "<expression>" section. */
  public static boolean expression(PsiBuilder b, int l) {
    if (b.eof() || b.getTokenType() == L_CURLY || b.getTokenType() == R_CURLY) return false;
    PsiBuilder.Marker m = b.mark();
    b.advanceLexer();
    m.done(LITERAL_EXPRESSION);
    return true;
  }

  /** Labeled, for-in, while, repeat-while, if, guard, switch, do-catch, break, continue, fallthrough, return, throw, defer. */
  public static boolean control_statement(PsiBuilder b, int l) {
    return false;
  }

  /** A pattern, in a "<pattern>" section. */
  public static boolean pattern(PsiBuilder b, int l) {
    PsiBuilder.Marker m = b.mark();
    if (!consumeToken(b, IDENTIFIER)) { m.drop(); return false; }
    m.done(IDENTIFIER_PATTERN);
    return true;
  }

  /** Operator characters joined into one OPERATOR_SIGN (declarations, imports, operator references). */
  public static boolean operator_sign(PsiBuilder b, int l) {
    return false;
  }

  /** '(' argument (',' argument)* ')' as calls and custom attribute initializers have it. */
  public static boolean argument_list(PsiBuilder b, int l) {
    return false;
  }

  /** True when whitespace (or a block comment) stands right before the current token. */
  public static boolean ws(PsiBuilder b, int l) {
    return isWhiteSpace(b, l);
  }

  /** Consumes one operator character token. */
  public static boolean op_char(PsiBuilder b, int l) {
    return false;
  }
}
