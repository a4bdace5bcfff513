// Stand-in for the host platform: the token stream a parser reads and the markers it builds the tree with.
package fleet.com.intellij.lang;

import fleet.com.intellij.openapi.util.Key;
import fleet.com.intellij.psi.tree.IElementType;

/** Whitespace and comment tokens are skipped by everything except the raw* methods. */
public interface PsiBuilder {
  /** The current token, null at the end. */
  IElementType getTokenType();

  /** The current token's text, null at the end. */
  String getTokenText();

  void advanceLexer();

  boolean eof();

  /** The raw token (whitespace and comments included) steps away from the current one, null out of range. */
  IElementType rawLookup(int steps);

  /** Start offset of that raw token; the text length past the end. */
  int rawTokenTypeStart(int steps);

  /** Start offset of the current token, the text length at the end. */
  int getCurrentOffset();

  CharSequence getOriginalText();

  /** Adds an empty error element at the current position. */
  void error(String message);

  /** The marker done last that is still in the tree (it is also a Marker), or null. */
  LighterASTNode getLatestDoneMarker();

  <T> T getUserData(Key<T> key);

  <T> void putUserData(Key<T> key, T value);

  /** Starts a node at the current token. */
  Marker mark();

  /** The tree of the done markers; throws if a marker was never done or markers cross. */
  ASTNode getTreeBuilt();

  interface Marker {
    /** Ends the node here; markers started inside it must be done, dropped or rolled back first. */
    void done(IElementType type);

    /** Removes the marker (done or not); its tokens and children go to the parent. */
    void drop();

    /** Goes back to where the marker was started and removes it and every marker made after it. */
    void rollbackTo();

    /** Ends the node here as an error element with the message. */
    void error(String message);

    /** A new marker started at the same place, enclosing this one. */
    Marker precede();

    /** Ends the node here as one leaf of the type (parsed on demand if the type is lazy). */
    void collapse(IElementType type);

    /** Binders for the whitespace and comments at the node's edges; null keeps the default (outside). */
    void setCustomEdgeTokenBinders(WhitespacesAndCommentsBinder left, WhitespacesAndCommentsBinder right);
  }
}
