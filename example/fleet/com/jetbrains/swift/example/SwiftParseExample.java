package fleet.com.jetbrains.swift.example;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.impl.PsiBuilderImpl;
import fleet.com.intellij.psi.PsiElement;
import fleet.com.intellij.psi.PsiFile;
import fleet.com.jetbrains.swift.parser.SwiftParserDefinition;
import fleet.com.jetbrains.swift.parser.SwiftParserUtil;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Does the host's part: parses a .swift file through SwiftParserDefinition and prints the tree one
 * node a line (type, text range, error message), lazy code blocks and comments expanded.
 */
public final class SwiftParseExample {
  public static void main(String[] args) throws Exception {
    // The first argument is the path; the whole file is read as one string.
    String text = Files.readString(Path.of(args[0]));
    System.out.print(render(parse(text, new SourceFile())));
  }

  /** Parses text as a file; a host hands the file it parses, fragments and lazy blocks have none. */
  public static ASTNode parse(CharSequence text, PsiFile file) {
    SwiftParserDefinition definition = new SwiftParserDefinition();
    PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(null), text);
    // The parser finds the file under this key; a null file leaves it unset, as fragments and lazy
    // blocks have none.
    if (file != null) builder.putUserData(SwiftParserUtil.CONTAINING_FILE_KEY, file);
    return definition.createParser(null).parse(definition.getFileNodeType(), builder);
  }

  public static String render(ASTNode root) {
    StringBuilder out = new StringBuilder();
    render(root, 0, out);
    return out.toString();
  }

  private static void render(ASTNode node, int depth, StringBuilder out) {
    int start = node.getStartOffset();
    // Ranges print half-open: a node at offset 4 of length 3 prints [4,7).
    out.append("  ".repeat(depth)).append(node.getElementType())
      .append(" [").append(start).append(',').append(start + node.getTextLength()).append(')');
    if (node.getErrorMessage() != null) out.append(" error: ").append(node.getErrorMessage());
    ASTNode child = node.getFirstChildNode();
    // Only leaves print their text, with line breaks escaped so that each node keeps to one line.
    if (child == null) out.append(" '").append(node.getText().replace("\n", "\\n")).append('\'');
    out.append('\n');
    for (; child != null; child = child.getTreeNext()) render(child, depth + 1, out);
  }

  /** The file the host would hand over; the parser only checks that there is one. */
  public static final class SourceFile implements PsiFile {
    public ASTNode getNode() {
      return null;
    }

    public PsiElement getParent() {
      return null;
    }
  }
}
