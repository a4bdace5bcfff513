package fleet.com.jetbrains.swift.parser;

import fleet.com.jetbrains.swift.SwiftParserTypes;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SwiftParserDefinitionTest {
  private final SwiftParserDefinition definition = new SwiftParserDefinition();

  @Test
  void classifiesTokens() {
    assertTrue(definition.getCommentTokens().contains(SwiftParserTypes.EOL_COMMENT));
    assertTrue(definition.getCommentTokens().contains(SwiftParserTypes.SHEBANG_COMMENT));
    assertFalse(definition.getCommentTokens().contains(SwiftParserTypes.COMMENT_CONTENT));
    assertTrue(definition.getStringLiteralElements().contains(SwiftParserTypes.IMULTILINE_STRING_END));
    assertFalse(definition.getStringLiteralElements().contains(SwiftParserTypes.REGEX_CONTENT));
    assertSame(SwiftTokenTypes.SWIFT_FILE, definition.getFileNodeType());
  }

  @Test
  void makesNoPsi() {
    assertThrows(UnsupportedOperationException.class, () -> definition.createElement(null));
    assertThrows(UnsupportedOperationException.class, () -> definition.createFile(null));
  }

  @Test
  void keywordsStandAsNamesOnlyUnderNameNodes() {
    assertTrue(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.CLASS, SwiftParserTypes.ARGUMENT_LABEL));
    assertTrue(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.DEFAULT, SwiftParserTypes.REFERENCE_EXPRESSION));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.INIT, SwiftParserTypes.REFERENCE_EXPRESSION));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.CLASS, null));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.IDENTIFIER, SwiftParserTypes.ARGUMENT_LABEL));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.CLASS, SwiftParserTypes.CALL_EXPRESSION));
  }
}
