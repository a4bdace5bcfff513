package fleet.com.jetbrains.swift.lang.parser;

import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.psi.tree.ILazyParseableElementType;
import fleet.com.jetbrains.swift.SwiftLanguage;
import fleet.com.jetbrains.swift.lexer.SwiftCommentLexer;
import fleet.com.jetbrains.swift.parser.SwiftParser;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lazily parsed comment element whose text is split into tokens by a separate comment lexer when
 * expanded; the EOL and block comment types reuse all of it.
 */
public class SwiftLazyCommentElementType extends ILazyParseableElementType {
    public SwiftLazyCommentElementType(@NonNls String debugName) {
        super(debugName, SwiftLanguage.INSTANCE);
    }

    public void parse(@NotNull PsiBuilder builder) {
        // Parses light with this type as the root, using a new SwiftParser each time.
        new SwiftParser().parseLight(this, builder);
    }

    public @Nullable Lexer createInnerLexer() {
        // Returns a new lexer on each call, so no lexer state is shared between comments.
        return new SwiftCommentLexer();
    }

    /**
     * Always true, so every comment element binds leftward when PsiBuilder places whitespace and
     * comments.
     */
    public boolean isLeftBound() {
        return true;
    }
}
