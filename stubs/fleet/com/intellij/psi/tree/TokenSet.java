// Stand-in for the host platform: an immutable set of element types.
package fleet.com.intellij.psi.tree;

import fleet.com.intellij.psi.TokenType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
  public static final TokenSet WHITE_SPACE = create(TokenType.WHITE_SPACE);

  private final Set<IElementType> types;

  private TokenSet(Set<IElementType> types) {
    this.types = types;
  }

  public static TokenSet create(IElementType... types) {
    return new TokenSet(new LinkedHashSet<>(Arrays.asList(types)));
  }

  public static TokenSet orSet(TokenSet... sets) {
    Set<IElementType> all = new LinkedHashSet<>();
    for (TokenSet set : sets) all.addAll(set.types);
    return new TokenSet(all);
  }

  /** The types of a that are not in b. */
  public static TokenSet andNot(TokenSet a, TokenSet b) {
    Set<IElementType> rest = new LinkedHashSet<>(a.types);
    rest.removeAll(b.types);
    return new TokenSet(rest);
  }

  /** False for null. */
  public boolean contains(IElementType type) {
    return type != null && types.contains(type);
  }
}
