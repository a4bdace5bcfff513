// Stand-in for the host platform: the helper base of a parser written in the generated-parser style.
package fleet.com.intellij.lang.parser;

import fleet.com.intellij.lang.LighterASTNode;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiBuilder.Marker;
import fleet.com.intellij.openapi.util.Key;
import fleet.com.intellij.psi.TokenType;
import fleet.com.intellij.psi.tree.IElementType;

/**
 * Rules are {@code static boolean rule(PsiBuilder b, int l)}. A section opened by enter_section_ with a level
 * pushes a Frame and must be closed by the matching exit_section_ with a level, which pops it.
 */
public class GeneratedParserUtilBase {
  public static final int _NONE_ = 0;
  /** On success the section becomes one leaf of its type. */
  public static final int _COLLAPSE_ = 1;
  /** The section's marker precedes the latest done marker, so the node wraps what was parsed just before. */
  public static final int _LEFT_ = 2;
  /** Look-ahead: always rolled back; the caller uses the content's result. */
  public static final int _AND_ = 8;
  /** Look-ahead: always rolled back; the caller negates the content's result. */
  public static final int _NOT_ = 16;

  private static final int MAX_LEVEL = 1000;

  public interface Parser {
    boolean parse(PsiBuilder builder, int level);
  }

  /** The parser's section state, kept on the builder. */
  public static class ErrorState {
    private static final Key<ErrorState> KEY = Key.create("ErrorState");

    /** The innermost open section, null outside all sections. */
    public Frame currentFrame;

    public static ErrorState get(PsiBuilder builder) {
      ErrorState state = builder.getUserData(KEY);
      if (state == null) builder.putUserData(KEY, state = new ErrorState());
      return state;
    }
  }

  /** An open section. */
  public static class Frame {
    public final Frame parentFrame;
    /** The name given to enter_section_, e.g. "<expression>"; null for an unnamed section. */
    public final String name;
    private final int modifiers;
    private final IElementType elementType;
    /** For a _LEFT_ section: a marker where the section was entered, to roll back to on failure. */
    private Marker entry;

    private Frame(Frame parentFrame, String name, int modifiers, IElementType elementType) {
      this.parentFrame = parentFrame;
      this.name = name;
      this.modifiers = modifiers;
      this.elementType = elementType;
    }
  }

  /** A plain marker at the current token, no frame; close it with exit_section_(b, marker, type, result). */
  public static Marker enter_section_(PsiBuilder b) {
    return b.mark();
  }

  /** Closes a plain section: on result done(type), or dropped for a null type; else rolled back. */
  public static void exit_section_(PsiBuilder b, Marker marker, IElementType type, boolean result) {
    if (!result) marker.rollbackTo();
    else if (type == null) marker.drop();
    else marker.done(type);
  }

  /** An unnamed section with modifiers. */
  public static Marker enter_section_(PsiBuilder b, int level, int modifiers) {
    return enter_section_(b, level, modifiers, null, null);
  }

  /** A section named frameName (null: unnamed). */
  public static Marker enter_section_(PsiBuilder b, int level, int modifiers, String frameName) {
    return enter_section_(b, level, modifiers, null, frameName);
  }

  /** Pushes a frame and returns the section's marker; type is used by an exit_section_ given no type. */
  public static Marker enter_section_(PsiBuilder b, int level, int modifiers, IElementType type, String frameName) {
    ErrorState state = ErrorState.get(b);
    Frame frame = state.currentFrame = new Frame(state.currentFrame, frameName, modifiers, type);
    Marker marker = b.mark();
    LighterASTNode latest = (modifiers & _LEFT_) != 0 ? b.getLatestDoneMarker() : null;
    if (latest == null) return marker;
    frame.entry = marker;
    return ((Marker) latest).precede();
  }

  /** exit_section_ with the type given to enter_section_. */
  public static void exit_section_(PsiBuilder b, int level, Marker marker, boolean result, boolean pinned, Parser eatMore) {
    exit_section_(b, level, marker, null, result, pinned, eatMore);
  }

  /**
   * Pops the frame. _AND_/_NOT_ sections are rolled back. Otherwise, if result or pinned, the marker is done
   * with the type (collapsed for _COLLAPSE_, dropped for a null type); else it is rolled back (for _LEFT_,
   * to where the section was entered, keeping what it wrapped). Then, unless the section succeeded unpinned,
   * a non-null eatMore skips the tokens it accepts into one error element.
   */
  public static void exit_section_(PsiBuilder b, int level, Marker marker, IElementType type, boolean result, boolean pinned, Parser eatMore) {
    ErrorState state = ErrorState.get(b);
    Frame frame = state.currentFrame;
    state.currentFrame = frame.parentFrame;
    if ((frame.modifiers & (_AND_ | _NOT_)) != 0) {
      marker.rollbackTo();
      return;
    }
    if (type == null) type = frame.elementType;
    boolean keep = result || pinned;
    if (frame.entry != null) {
      if (keep) frame.entry.drop();
      else frame.entry.rollbackTo();
    }
    if (!keep) {
      if (frame.entry != null) marker.drop();
      else marker.rollbackTo();
    }
    else if (type == null) marker.drop();
    else if ((frame.modifiers & _COLLAPSE_) != 0) marker.collapse(type);
    else marker.done(type);
    if (eatMore == null || (result && !pinned)) return;
    Marker error = b.mark();
    boolean eaten = false;
    while (!b.eof() && eatMore.parse(b, level + 1)) {
      b.advanceLexer();
      eaten = true;
    }
    if (!eaten) error.drop();
    else error.error(!result && frame.name != null ? frame.name + " expected" : "unexpected");
  }

  /**
   * Returns result. On false adds an empty error element at the current token, "<frame name> expected"
   * (the current frame's name) or "unexpected", unless the latest done marker is an error at that offset.
   */
  public static boolean report_error_(PsiBuilder b, boolean result) {
    if (result) return true;
    LighterASTNode latest = b.getLatestDoneMarker();
    if (latest != null && latest.getTokenType() == TokenType.ERROR_ELEMENT && latest.getStartOffset() == b.getCurrentOffset()) return false;
    Frame frame = ErrorState.get(b).currentFrame;
    // The message is only the frame name or "unexpected" here, while the platform's helper builds
    // it from the tokens expected at that position and the token found.
    b.error(frame != null && frame.name != null ? frame.name + " expected" : "unexpected");
    return false;
  }

  /** Consumes the current token if it has the type. */
  public static boolean consumeToken(PsiBuilder b, IElementType type) {
    if (b.eof() || b.getTokenType() != type) return false;
    b.advanceLexer();
    return true;
  }

  /** Consumes the current token if its text is text (contextual words). */
  public static boolean consumeToken(PsiBuilder b, String text) {
    if (!text.equals(b.getTokenText())) return false;
    b.advanceLexer();
    return true;
  }

  public static boolean nextTokenIs(PsiBuilder b, IElementType type) {
    // This records no expected token, unlike the platform's helper, whose error messages list the
    // tokens tried at the position.
    return b.getTokenType() == type;
  }

  public static boolean nextTokenIsFast(PsiBuilder b, IElementType... types) {
    IElementType current = b.getTokenType();
    for (IElementType type : types) {
      if (current == type) return true;
    }
    return false;
  }

  /** False, with an error element, once level passes 1000. */
  public static boolean recursion_guard_(PsiBuilder b, int level, String funcName) {
    if (level <= MAX_LEVEL) return true;
    b.error("Maximum recursion level (" + MAX_LEVEL + ") reached in '" + funcName + "'");
    return false;
  }

  public static boolean eof(PsiBuilder b, int level) {
    return b.eof();
  }
}
