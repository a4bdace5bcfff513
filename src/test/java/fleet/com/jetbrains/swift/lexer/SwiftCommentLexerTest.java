/*
 * Checks the comment lexer, which splits line and block comments into begin and end markers,
 * spaces, tag delimiters, identifiers, colons and content words. Each test renders the token
 * stream as text. Through lex, each test also checks that the lexer can restart at any token from
 * the state it reported there and reproduce the rest of the stream.
 */
package fleet.com.jetbrains.swift.lexer;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.jetbrains.swift.parser.SwiftParserDefinition;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SwiftCommentLexerTest {
  /** Tokens as `TYPE(text)` (spaces as bare `SPACE`/`WHITE_SPACE`); also checks a restart at every token gives the same rest. */
  private static String lex(String text) {
    List<String> tokens = tokens(text, 0, 0);
    Lexer lexer = SwiftParserDefinition.getCommentLexer();
    lexer.start(text);
    for (int i = 0; lexer.getTokenType() != null; i++, lexer.advance()) {
      // Restarting at token i with the state reported there must yield tokens i to the end; a
      // state that lost context, such as block-comment nesting, would make this tail differ.
      assertEquals(tokens.subList(i, tokens.size()), tokens(text, lexer.getTokenStart(), lexer.getState()));
    }
    return String.join(" ", tokens);
  }

  private static List<String> tokens(String text, int start, int state) {
    Lexer lexer = SwiftParserDefinition.getCommentLexer();
    lexer.start(text, start, text.length(), state);
    List<String> tokens = new ArrayList<>();
    for (; lexer.getTokenType() != null; lexer.advance()) {
      // Dropping the COMMENT_ prefix keeps the expectations short, so COMMENT_SPACE prints as
      // SPACE.
      String type = lexer.getTokenType().toString().replace("COMMENT_", "");
      String piece = text.substring(lexer.getTokenStart(), lexer.getTokenEnd());
      // Blank pieces such as spaces and line breaks print only their type, so the expectations
      // need no escaped whitespace.
      tokens.add(piece.isBlank() ? type : type + "(" + piece + ")");
    }
    return tokens;
  }

  @Test
  void parameterTag() {
    assertEquals("EOL_BEGIN(///) SPACE TAG_DELIMITER(-) SPACE IDENTIFIER(Parameter) SPACE IDENTIFIER(x) COLON(:)"
                 + " SPACE CONTENT(the) SPACE CONTENT(value)", lex("/// - Parameter x: the value"));
  }

  @Test
  void parametersList() {
    // Each leading * is plain content, and the continuation line without a * ("   - b:") still
    // yields a tag delimiter and a colon.
    assertEquals("BLOCK_BEGIN(/**) WHITE_SPACE SPACE CONTENT(*) SPACE TAG_DELIMITER(-) SPACE IDENTIFIER(parameters) COLON(:)"
                 + " WHITE_SPACE SPACE CONTENT(*) SPACE TAG_DELIMITER(-) SPACE IDENTIFIER(a) COLON(:) SPACE CONTENT(first)"
                 + " WHITE_SPACE SPACE TAG_DELIMITER(-) SPACE IDENTIFIER(b) COLON(:) WHITE_SPACE BLOCK_END(*/)",
                 lex("/**\n * - parameters:\n *   - a: first\n   - b:\n*/"));
  }

  @Test
  void mark() {
    assertEquals("EOL_BEGIN(//) SPACE IDENTIFIER(MARK) COLON(:) SPACE TAG_DELIMITER(-) SPACE CONTENT(Section)",
                 lex("// MARK: - Section"));
  }

  @Test
  void plain() {
    assertEquals("EOL_BEGIN(//) SPACE CONTENT(text)", lex("// text"));
  }

  @Test
  void nestedBlockEnd() {
    assertEquals("BLOCK_BEGIN(/*) SPACE CONTENT(/*a) SPACE CONTENT(*/) BLOCK_END(*/)", lex("/* /*a */*/"));
    assertEquals("BLOCK_BEGIN(/*) CONTENT(/*) WHITE_SPACE CONTENT(*/) BLOCK_END(*/)", lex("/*/*\n*/*/"));
    assertEquals("BLOCK_BEGIN(/*) BLOCK_END(*/)", lex("/**/"));
  }

  @Test
  void dashThatIsNoTag() {
    // Neither dash here becomes a TAG_DELIMITER; in the second case, once "Returns:" is read, the
    // later "-" and "-x:" stay content.
    assertEquals("EOL_BEGIN(//) SPACE CONTENT(-) SPACE CONTENT(a) SPACE CONTENT(b:) SPACE CONTENT(x) SPACE CONTENT(-)"
                 + " SPACE CONTENT(y:)", lex("// - a b: x - y:"));
    assertEquals("EOL_BEGIN(///) SPACE TAG_DELIMITER(-) SPACE IDENTIFIER(Returns) COLON(:) SPACE CONTENT(-)"
                 + " SPACE CONTENT(-x:)", lex("/// - Returns: - -x:"));
  }
}
