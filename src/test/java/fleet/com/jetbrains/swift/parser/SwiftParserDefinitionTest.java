/*
 * Checks the Swift parser definition: which token types it reports as comments and as string
 * literal parts, its file node type, that both PSI factory methods throw
 * UnsupportedOperationException, and the keyword-as-identifier rule in SwiftParserUtilKt. The
 * keyword checks work two ways. Some parse a small snippet with SwiftParseExample, find the first
 * node of a type with the local search, and pass that node to the one-argument overload. Others
 * pass a keyword type and a parent type straight to the two-argument overload.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.psi.PsiElement;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.SwiftParserTypes;
import fleet.com.jetbrains.swift.example.SwiftParseExample;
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

  /**
   * Depth-first, pre-order search: returns the node itself when its type matches, else the first
   * match among its children in order, else null. A null filter asks getChildren for all children.
   * The cast assumes tree nodes are also PsiElements.
   */
  private static PsiElement first(ASTNode node, IElementType type) {
    if (node.getElementType() == type) return (PsiElement) node;
    for (ASTNode child : node.getChildren(null)) {
      PsiElement found = first(child, type);
      if (found != null) return found;
    }
    return null;
  }

  @Test
  void keywordsStandAsNamesOnlyUnderNameNodes() {
    // The class keyword used as an argument label must count as a name, while init after a dot
    // must not.
    assertTrue(SwiftParserUtilKt.isKeywordUsedAsIdentifier(first(SwiftParseExample.parse("f(class: 1)", null), SwiftParserTypes.CLASS)));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(first(SwiftParseExample.parse("x.init()", null), SwiftParserTypes.INIT)));
    // The two-argument form pins the same rule on the parent type: ARGUMENT_LABEL and
    // REFERENCE_EXPRESSION parents allow a keyword, except INIT.
    assertTrue(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.CLASS, SwiftParserTypes.ARGUMENT_LABEL));
    assertTrue(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.DEFAULT, SwiftParserTypes.REFERENCE_EXPRESSION));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.INIT, SwiftParserTypes.REFERENCE_EXPRESSION));
    // A null parent, a plain IDENTIFIER token or a CALL_EXPRESSION parent must all give false.
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.CLASS, null));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.IDENTIFIER, SwiftParserTypes.ARGUMENT_LABEL));
    assertFalse(SwiftParserUtilKt.isKeywordUsedAsIdentifier(SwiftParserTypes.CLASS, SwiftParserTypes.CALL_EXPRESSION));
  }
}
