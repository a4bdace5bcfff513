// Stand-in for the host platform: the element type of a file's root node.
package fleet.com.intellij.psi.tree;

import fleet.com.intellij.lang.Language;

public class IFileElementType extends ILazyParseableElementType {
  public IFileElementType(Language language) {
    this(language.getID(), language);
  }

  public IFileElementType(String debugName, Language language) {
    super(debugName, language);
  }
}
