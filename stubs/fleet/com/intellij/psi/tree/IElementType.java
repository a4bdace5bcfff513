// Stand-in for the host platform: the type of a token or tree node, compared by identity.
package fleet.com.intellij.psi.tree;

import fleet.com.intellij.lang.Language;

public class IElementType {
  private final String debugName;

  public IElementType(String debugName, Language language) {
    this(debugName, language, true);
  }

  /** The language and the registration flag do not matter here. */
  public IElementType(String debugName, Language language, boolean register) {
    this.debugName = debugName;
  }

  /** An empty node of a left-bound type sits right after the previous token, before whitespace and comments. */
  public boolean isLeftBound() {
    return false;
  }

  @Override
  public String toString() {
    return debugName;
  }
}
