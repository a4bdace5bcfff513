package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiParser;
import fleet.com.intellij.psi.tree.IElementType;

/**
 * SKELETON, to be replaced by the parser issues: the Swift parser in the generated-parser style.
 */
public class SwiftParser implements PsiParser {
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    parseLight(root, builder);
    return builder.getTreeBuilt();
  }

  public void parseLight(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker m = builder.mark();
    while (!builder.eof()) builder.advanceLexer();
    m.done(root);
  }

  public static boolean ws(PsiBuilder b, int l) {
    return false;
  }

  public static boolean op_char(PsiBuilder b, int l) {
    return false;
  }

  public static boolean type_attributes(PsiBuilder b, int l) {
    return false;
  }
}
