// Stand-in for the host platform: an element type whose node is parsed from its own text when first read.
package fleet.com.intellij.psi.tree;

import fleet.com.intellij.lang.Language;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lexer.Lexer;

public class ILazyParseableElementType extends IElementType {
  public ILazyParseableElementType(String debugName, Language language) {
    super(debugName, language);
  }

  /** Parses the node's text into a root of this type; by default one node holding all tokens. */
  public void parse(PsiBuilder builder) {
    PsiBuilder.Marker m = builder.mark();
    while (!builder.eof()) builder.advanceLexer();
    m.done(this);
  }

  /** The lexer for the node's text; null means the parser definition's lexer. */
  public Lexer createInnerLexer() {
    return null;
  }
}
