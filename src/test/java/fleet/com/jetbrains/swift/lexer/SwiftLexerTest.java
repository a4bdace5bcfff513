package fleet.com.jetbrains.swift.lexer;

import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.util.Version;
import fleet.com.intellij.psi.TokenType;
import fleet.com.jetbrains.swift.SwiftCompilerSettings;
import fleet.com.jetbrains.swift.parser.SwiftParserDefinition;
import fleet.com.jetbrains.swift.parser.SwiftParserUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static fleet.com.jetbrains.swift.SwiftParserTypes.IDENTIFIER;
import static fleet.com.jetbrains.swift.SwiftParserTypes.OPERATOR_HEAD;
import static fleet.com.jetbrains.swift.lexer.SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexerKt.getAWAIT_KEYWORD;
import static org.junit.jupiter.api.Assertions.*;

class SwiftLexerTest {
  /** "TYPE:text" of every token (whitespace tokens left out unless kept), checking that each char is covered exactly once. */
  private static String lex(String text, boolean keepWhiteSpace) {
    Lexer lexer = SwiftParserDefinition.getLexer();
    lexer.start(text);
    StringBuilder out = new StringBuilder();
    int offset = 0;
    for (; lexer.getTokenType() != null; lexer.advance()) {
      assertEquals(offset, lexer.getTokenStart());
      assertTrue(lexer.getTokenEnd() > offset);
      offset = lexer.getTokenEnd();
      boolean space = lexer.getTokenType() == TokenType.WHITE_SPACE;
      if (!space || keepWhiteSpace) out.append(lexer.getTokenType()).append(':').append(lexer.getTokenText()).append(' ');
    }
    assertEquals(text.length(), offset);
    return out.toString().trim();
  }

  private static String lex(String text) {
    return lex(text, false);
  }

  @Test
  void bareSlashRegexOnlyWhereItCannotBeAnOperator() {
    assertEquals("LET:let IDENTIFIER:r EQUAL:= BARE_SLASH_REGEX_BEGIN:/ REGEX_CONTENT:a+b BARE_SLASH_REGEX_END:/",
                 lex("let r = /a+b/"));
    assertEquals("IDENTIFIER:x EQUAL:= IDENTIFIER:a OPERATOR_HEAD:/ IDENTIFIER:b OPERATOR_HEAD:/ IDENTIFIER:c",
                 lex("x = a / b / c"));
    assertEquals("IDENTIFIER:a OPERATOR_HEAD:/ IDENTIFIER:b OPERATOR_HEAD:/ IDENTIFIER:c", lex("a/b/c"));
    assertEquals("IDENTIFIER:x EQUAL:= EXCL:! BARE_SLASH_REGEX_BEGIN:/ REGEX_CONTENT:a BARE_SLASH_REGEX_END:/ R_PAREN:)",
                 lex("x = !/a/)"));
  }

  @Test
  void backwardsWalkReadsAddedTokensRightAfterTheCurrentOne() {
    BackwardsTokenIterator walk = new ListBasedBackwardsTokenIterator(
      List.of(new _SwiftLexer.TokenBufferItem(IDENTIFIER, 1), new _SwiftLexer.TokenBufferItem(OPERATOR_HEAD, 1),
              new _SwiftLexer.TokenBufferItem(IDENTIFIER, 1)), "a+b", 2, 3);
    walk.next();
    Lexer added = new SwiftLexer();
    added.start("await");
    walk = walk.withTokensFrom(added);
    assertEquals(getAWAIT_KEYWORD(), walk.next());
    assertEquals(OPERATOR_HEAD, walk.next());
    assertEquals("+", walk.getCurrentText());
  }

  @Test
  void bareSlashRegexNeedsSwift57() {
    SwiftCompilerSettings.setSwiftVersionProvider(() -> new Version(5, 6, 0));
    try {
      assertEquals("LET:let IDENTIFIER:r EQUAL:= OPERATOR_HEAD:/ IDENTIFIER:a OPERATOR_HEAD:+ IDENTIFIER:b OPERATOR_HEAD:/",
                   lex("let r = /a+b/"));
    }
    finally {
      SwiftCompilerSettings.setSwiftVersionProvider(() -> new Version(5, 8, 0));
    }
  }

  @Test
  void multilineStringCommonIndentIsWhiteSpace() {
    assertEquals("IMULTILINE_STRING_BEGIN:\"\"\" WHITE_SPACE:\n WHITE_SPACE:  WHITE_SPACE:  ISTRING_CONTENT:a WHITE_SPACE:\n " +
                 "WHITE_SPACE:  WHITE_SPACE:  ISTRING_CONTENT:  ISTRING_CONTENT:\t ISTRING_CONTENT:b \"c " +
                 "ISTRING_ESCAPE_SEQUENCE:\\  WHITE_SPACE:\n WHITE_SPACE:  WHITE_SPACE:  IMULTILINE_STRING_END:\"\"\"",
                 lex("\"\"\"\n  a\n   \tb \"c\\ \n  \"\"\"", true));
  }

  @Test
  void interpolationIsLexedAsSwiftWithNestedStrings() {
    assertEquals("ISTRING_BEGIN:\" ISTRING_CONTENT:x  ISTRING_ESCAPE:\\ L_PAREN:( IDENTIFIER:a OPERATOR_HEAD:+ " +
                 "ISTRING_BEGIN:\" ISTRING_CONTENT:y ISTRING_END:\" R_PAREN:) ISTRING_CONTENT: z ISTRING_END:\"",
                 lex("\"x \\(a + \"y\") z\""));
    assertEquals("ISTRING_BEGIN:\" ISTRING_ESCAPE:\\ L_PAREN:( IDENTIFIER:f L_PAREN:( R_PAREN:) R_PAREN:) " +
                 "ISTRING_CONTENT:) ISTRING_END:\"", lex("\"\\(f()))\""));
  }

  @Test
  void escapesAndRawStrings() {
    assertEquals("ISTRING_BEGIN:\" ISTRING_ESCAPE_SEQUENCE:\\n ISTRING_ESCAPE_SEQUENCE:\\u{1F600} " +
                 "INVALID_CHARACTER_ESCAPE_TOKEN:\\q INVALID_UNICODE_ESCAPE_TOKEN:\\u{} ISTRING_END:\"",
                 lex("\"\\n\\u{1F600}\\q\\u{}\""));
    assertEquals("ISTRING_BEGIN:#\" ISTRING_CONTENT:a\\n\"b ISTRING_ESCAPE_SEQUENCE:\\#n ISTRING_ESCAPE:\\# L_PAREN:( " +
                 "IDENTIFIER:x R_PAREN:) ISTRING_END:\"# IDENTIFIER:y", lex("#\"a\\n\"b\\#n\\#(x)\"#y"));
    assertEquals("IMULTILINE_STRING_BEGIN:##\"\"\" ISTRING_CONTENT:\"\"\"# IMULTILINE_STRING_END:\"\"\"##",
                 lex("##\"\"\"\n\"\"\"#\n\"\"\"##"));
    // an unterminated single-line string ends at the line break
    assertEquals("ISTRING_BEGIN:\" ISTRING_CONTENT:ab IDENTIFIER:c", lex("\"ab\nc"));
  }

  @Test
  void comments() {
    assertEquals("SHEBANG_COMMENT:#!/usr/bin/swift BLOCK_COMMENT:/* a /* b */ c */ IDENTIFIER:x EOL_COMMENT:// d",
                 lex("#!/usr/bin/swift\n/* a /* b */ c */x // d\n"));
    assertEquals("BLOCK_COMMENT:/* /* */", lex("/* /* */"));
  }

  @Test
  void isCorrectIdentifier() {
    assertTrue(SwiftParserUtil.isCorrectIdentifier("foo"));
    assertTrue(SwiftParserUtil.isCorrectIdentifier("`class`"));
    assertFalse(SwiftParserUtil.isCorrectIdentifier("class"));
    assertFalse(SwiftParserUtil.isCorrectIdentifier("a b"));
    assertFalse(SwiftParserUtil.isCorrectIdentifier("``"));
  }

  @Test
  void keywordsAndIdentifiers() {
    assertEquals("FUNC:func IDENTIFIER:await IDENTIFIER:async IDENTIFIER:some IDENTIFIER:get INSTANCE_SELF:self " +
                 "CLASS_SELF:Self ANY:Any IDENTIFIER:_ IDENTIFIER:$0 IDENTIFIER:$x IDENTIFIER:`class` IDENTIFIER:été " +
                 "IDENTIFIER:a\u0301 IDENTIFIER:\uD83D\uDE00 AT:@ BACKSLASH:\\ DOT:.",
                 lex("func await async some get self Self Any _ $0 $x `class` été a\u0301 \uD83D\uDE00 @\\."));
  }

  @Test
  void numbers() {
    assertEquals("BINARY_LITERAL:0b1_0 OCTAL_LITERAL:0o17 DECIMAL_LITERAL:1_000 FLOATING_POINT_LITERAL_DEC:1.5e-3 " +
                 "FLOATING_POINT_LITERAL_DEC:2E5 HEXADECIMAL_LITERAL:0xFF DOT:. IDENTIFIER:description " +
                 "FLOATING_POINT_LITERAL_HEX:0x1.8p3 IDENTIFIER:t DOT:. DECIMAL_LITERAL:0 DOT:. DECIMAL_LITERAL:1 " +
                 "MINUS:- DECIMAL_LITERAL:1 DOT:. DOT:. LESS:< DECIMAL_LITERAL:2 DECIMAL_LITERAL:0 IDENTIFIER:b2",
                 lex("0b1_0 0o17 1_000 1.5e-3 2E5 0xFF.description 0x1.8p3 t.0.1 -1..<2 0b2"));
  }

  @Test
  void hashWordsAndPunctuation() {
    assertEquals("COND_IF:#if COND_ELSE_IF:#elseif COND_ELSE:#else COND_END_IF:#endif FILE:#file FILE_PATH:#filePath " +
                 "FILE_ID:#fileID LINE:#line COLUMN:#column FUNCTION:#function HASH:# IDENTIFIER:available HASH:# " +
                 "IDENTIFIER:selector L_PAREN:( HASH:# IDENTIFIER:ifx R_PAREN:) HASH:# L_BRACKET:[ R_BRACKET:] " +
                 "L_CURLY:{ R_CURLY:} COMMA:, COLON:: SEMICOLON:;",
                 lex("#if #elseif #else #endif #file #filePath #fileID #line #column #function #available #selector(#ifx) # []{},:;"));
  }

  @Test
  void operatorsOneCharacterEach() {
    assertEquals("MINUS:- MORE:> DOT:. DOT:. DOT:. EQUAL:= EQUAL:= QUESTION_MARK:? QUESTION_MARK:? AND:& EXCL:! " +
                 "OPERATOR_HEAD:% OPERATOR_HEAD:| OPERATOR_HEAD:^ OPERATOR_HEAD:~ OPERATOR_HEAD:* OPERATOR_HEAD:\u2260 " +
                 "OPERATOR_CHAR:\u0301", lex("-> ... == ?? &!%|^~*\u2260\u0301"));
  }

  @Test
  void hashRegexes() {
    assertEquals("REGEX_BEGIN:#/ REGEX_CONTENT:a/b REGEX_END:/# REGEX_BEGIN:##/ REGEX_CONTENT:x/# REGEX_END:/##",
                 lex("#/a/b/# ##/x/#/##"));
    assertEquals("REGEX_BEGIN:#/ WHITE_SPACE:\n   REGEX_CONTENT: a+ WHITE_SPACE:\n   REGEX_END:/#",
                 lex("#/\n   a+\n  /#", true));
    assertEquals("REGEX_BEGIN:#/ REGEX_CONTENT:abc IDENTIFIER:x", lex("#/abc\nx"));
  }

  @Test
  void badCharacters() {
    assertEquals("BAD_CHARACTER:' IDENTIFIER:a BAD_CHARACTER:' BAD_CHARACTER:\u0001 BAD_CHARACTER:`", lex("'a' \u0001 `"));
  }
}
