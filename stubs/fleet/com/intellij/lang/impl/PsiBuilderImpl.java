// Stand-in for the host platform: the builder that lexes a text once and builds a tree from the parser's markers.
package fleet.com.intellij.lang.impl;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.LighterASTNode;
import fleet.com.intellij.lang.ParserDefinition;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.WhitespacesAndCommentsBinder;
import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.util.Key;
import fleet.com.intellij.psi.LexedTokenSequence;
import fleet.com.intellij.psi.PsiElement;
import fleet.com.intellij.psi.TokenType;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.ILazyParseableElementType;
import fleet.com.intellij.psi.tree.TokenSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current token always sits on a token that is not whitespace or a comment (the definition's sets).
 * Tree: a node covers its first to last consumed token; whitespace and comments at its edges stay outside
 * unless its binders take them; an empty node sits before the next token, or right after the previous
 * token if its type is left-bound; the root covers the whole text.
 */
public class PsiBuilderImpl implements PsiBuilder {
  private static final WhitespacesAndCommentsBinder OUTSIDE_LEFT = (tokens, atEdge, getter) -> tokens.size();
  private static final WhitespacesAndCommentsBinder OUTSIDE_RIGHT = (tokens, atEdge, getter) -> 0;

  private final ParserDefinition definition;
  private final CharSequence text;
  private final LexedTokenSequence tokens;
  private final int count;
  private final TokenSet trivia;
  /** Each marker where it was started, and its Done where it was done. */
  private final List<Object> production = new ArrayList<>();
  private final Map<Key<?>, Object> userData = new HashMap<>();
  private int current;

  public PsiBuilderImpl(ParserDefinition definition, Lexer lexer, CharSequence text) {
    this.definition = definition;
    this.text = text;
    tokens = new LexedTokenSequence(lexer, text);
    count = tokens.getTokenCount();
    trivia = TokenSet.orSet(definition.getWhitespaceTokens(), definition.getCommentTokens());
    skipTrivia();
  }

  private boolean isTrivia(int i) {
    return trivia.contains(tokens.getTokenType(i));
  }

  private void skipTrivia() {
    while (current < count && isTrivia(current)) current++;
  }

  private int offset(int i) {
    return tokens.getTokenStart(i);
  }

  @Override
  public IElementType getTokenType() {
    return eof() ? null : tokens.getTokenType(current);
  }

  @Override
  public String getTokenText() {
    return eof() ? null : text.subSequence(offset(current), offset(current + 1)).toString();
  }

  @Override
  public void advanceLexer() {
    if (eof()) return;
    current++;
    skipTrivia();
  }

  @Override
  public boolean eof() {
    return current >= count;
  }

  @Override
  public IElementType rawLookup(int steps) {
    int i = current + steps;
    return i < 0 || i >= count ? null : tokens.getTokenType(i);
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    // In this stub a step before the first token is clamped to the first token's start. The
    // IntelliJ Platform builder returns -1 there instead.
    return offset(Math.max(0, Math.min(count, current + steps)));
  }

  @Override
  public int getCurrentOffset() {
    return offset(current);
  }

  @Override
  public CharSequence getOriginalText() {
    return text;
  }

  @Override
  public void error(String message) {
    mark().error(message);
  }

  @Override
  public LighterASTNode getLatestDoneMarker() {
    for (int i = production.size() - 1; i >= 0; i--) {
      if (production.get(i) instanceof Done done) return done.mark;
    }
    return null;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T) userData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    userData.put(key, value);
  }

  @Override
  public Marker mark() {
    Mark mark = new Mark(current);
    production.add(mark);
    return mark;
  }

  private int indexOf(Object item) {
    int i = production.size();
    while (production.get(--i) != item);
    return i;
  }

  @Override
  public ASTNode getTreeBuilt() {
    Mark root = null;
    Deque<Mark> open = new ArrayDeque<>();
    for (Object item : production) {
      if (item instanceof Mark mark) {
        mark.kids = new ArrayList<>();
        if (!open.isEmpty()) open.peek().kids.add(mark);
        else if (root == null) root = mark;
        else throw new IllegalStateException("A second root marker at offset " + offset(mark.start));
        open.push(mark);
      }
      else if (open.peek() != ((Done) item).mark) {
        throw new IllegalStateException("A marker started at offset " + offset(open.peek().start) + " was not done before " + ((Done) item).mark.type);
      }
      else open.pop();
    }
    if (!open.isEmpty()) throw new IllegalStateException("A marker started at offset " + offset(open.peek().start) + " was never done");
    if (root == null) throw new IllegalStateException("No marker was done");
    edges(root);
    root.s = 0;
    root.e = count;
    return build(root, 0, count);
  }

  /** Raw token range of each marker after its binders, children first; a parent grows over its non-empty children. */
  private void edges(Mark m) {
    for (Mark kid : m.kids) edges(kid);
    int ws = m.start;
    while (ws > 0 && isTrivia(ws - 1)) ws--;
    if (m.start == m.end) {
      m.s = m.e = m.type.isLeftBound() ? ws : m.start;
      return;
    }
    m.s = ws + m.left.getEdgePosition(types(ws, m.start), ws == 0, getter(ws));
    int last = m.end;
    while (last > m.start && isTrivia(last - 1)) last--;
    m.e = last + m.right.getEdgePosition(types(last, m.end), m.end == count, getter(last));
    for (Mark kid : m.kids) {
      if (kid.start == kid.end) continue;
      m.s = Math.min(m.s, kid.s);
      m.e = Math.max(m.e, kid.e);
    }
  }

  private List<IElementType> types(int from, int to) {
    List<IElementType> list = new ArrayList<>();
    for (int i = from; i < to; i++) list.add(tokens.getTokenType(i));
    return list;
  }

  private WhitespacesAndCommentsBinder.TokenTextGetter getter(int from) {
    return i -> text.subSequence(offset(from + i), offset(from + i + 1));
  }

  /** The node of m, its range kept within [lo, hi); children follow one another. */
  private Node build(Mark m, int lo, int hi) {
    m.s = Math.max(lo, Math.min(m.s, hi));
    m.e = Math.max(m.s, Math.min(m.e, hi));
    Node node = new Node(this, m.type, offset(m.s), offset(m.e), m.error);
    if (m.collapsed) return node;
    node.kids = new ArrayList<>();
    int i = m.s;
    for (Mark kid : m.kids) {
      Node child = build(kid, i, m.e);
      leaves(node, i, kid.s);
      node.add(child);
      i = kid.e;
    }
    leaves(node, i, m.e);
    return node;
  }

  private void leaves(Node node, int from, int to) {
    for (int i = from; i < to; i++) node.add(new Node(this, tokens.getTokenType(i), offset(i), offset(i + 1), null));
  }

  private record Done(Mark mark) {
  }

  private final class Mark implements Marker, LighterASTNode {
    private final int start;
    private int end;
    private IElementType type;
    private String error;
    private boolean collapsed;
    private Done done;
    private WhitespacesAndCommentsBinder left = OUTSIDE_LEFT;
    private WhitespacesAndCommentsBinder right = OUTSIDE_RIGHT;
    /** Filled by getTreeBuilt: children and the final raw token range. */
    private List<Mark> kids;
    private int s;
    private int e;

    private Mark(int start) {
      this.start = start;
    }

    @Override
    public void done(IElementType type) {
      this.type = type;
      end = current;
      done = new Done(this);
      production.add(done);
    }

    @Override
    public void drop() {
      if (done != null) production.remove(indexOf(done));
      production.remove(indexOf(this));
    }

    @Override
    public void rollbackTo() {
      current = start;
      production.subList(indexOf(this), production.size()).clear();
    }

    @Override
    public void error(String message) {
      error = message;
      done(TokenType.ERROR_ELEMENT);
    }

    @Override
    public Marker precede() {
      Mark mark = new Mark(start);
      production.add(indexOf(this), mark);
      return mark;
    }

    @Override
    public void collapse(IElementType type) {
      collapsed = true;
      done(type);
    }

    @Override
    public void setCustomEdgeTokenBinders(WhitespacesAndCommentsBinder left, WhitespacesAndCommentsBinder right) {
      if (left != null) this.left = left;
      if (right != null) this.right = right;
    }

    @Override
    public IElementType getTokenType() {
      return type;
    }

    @Override
    public int getStartOffset() {
      return offset(start);
    }

    /** End of the last consumed token. */
    @Override
    public int getEndOffset() {
      int last = end;
      while (last > start && isTrivia(last - 1)) last--;
      return offset(last);
    }

    @Override
    public String toString() {
      return text.subSequence(getStartOffset(), getEndOffset()).toString();
    }
  }

  /** A tree node; a node of a lazy type built as a leaf is parsed from its own text when its children are first read. */
  private static final class Node implements ASTNode, PsiElement {
    private final IElementType type;
    private final String error;
    private PsiBuilderImpl owner;
    private int start;
    private int end;
    private Node parent;
    private Node next;
    private List<Node> kids;

    private Node(PsiBuilderImpl owner, IElementType type, int start, int end, String error) {
      this.owner = owner;
      this.type = type;
      this.start = start;
      this.end = end;
      this.error = error;
      if (!(type instanceof ILazyParseableElementType)) kids = new ArrayList<>();
    }

    private void add(Node kid) {
      kid.parent = this;
      if (!kids.isEmpty()) kids.get(kids.size() - 1).next = kid;
      kids.add(kid);
    }

    private List<Node> kids() {
      if (kids == null) {
        ILazyParseableElementType lazy = (ILazyParseableElementType) type;
        Lexer lexer = lazy.createInnerLexer();
        PsiBuilderImpl inner = new PsiBuilderImpl(owner.definition, lexer != null ? lexer : owner.definition.createLexer(null), getText());
        lazy.parse(inner);
        kids = ((Node) inner.getTreeBuilt()).kids;
        for (Node kid : kids) {
          kid.parent = this;
          kid.moveTo(owner, start);
        }
      }
      return kids;
    }

    private void moveTo(PsiBuilderImpl outer, int shift) {
      owner = outer;
      start += shift;
      end += shift;
      if (kids != null) for (Node kid : kids) kid.moveTo(outer, shift);
    }

    @Override
    public IElementType getElementType() {
      return type;
    }

    @Override
    public String getText() {
      return owner.text.subSequence(start, end).toString();
    }

    @Override
    public int getStartOffset() {
      return start;
    }

    @Override
    public int getTextLength() {
      return end - start;
    }

    @Override
    public ASTNode getFirstChildNode() {
      return kids().isEmpty() ? null : kids.get(0);
    }

    @Override
    public ASTNode getTreeNext() {
      return next;
    }

    @Override
    public ASTNode[] getChildren(TokenSet filter) {
      return kids().stream().filter(kid -> filter == null || filter.contains(kid.type)).toArray(ASTNode[]::new);
    }

    @Override
    public String getErrorMessage() {
      return error;
    }

    @Override
    public ASTNode getNode() {
      return this;
    }

    @Override
    public PsiElement getParent() {
      return parent;
    }
  }
}
