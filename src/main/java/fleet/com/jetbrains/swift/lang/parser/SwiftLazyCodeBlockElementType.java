/*
 * Element type for Swift code blocks that can be reparsed in place after an edit, parsed light by
 * a new SwiftParser. Before such a reparse, isParsable rejects text that would be misread: a block
 * under an implicit getter that starts like an accessor list, or text whose braces do not balance.
 * A rejected block is not reparsed in place.
 */
package fleet.com.jetbrains.swift.lang.parser;

import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.openapi.util.NlsSafe;
import fleet.com.intellij.psi.ITokenSequence;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.IReparseableElementType;
import fleet.com.intellij.util.containers.ContainerUtil;
import fleet.com.jetbrains.swift.SwiftLanguage;
import fleet.com.jetbrains.swift.SwiftParserTypes;
import fleet.com.jetbrains.swift.lexer.SwiftLexer;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;
import fleet.com.jetbrains.swift.parser.SwiftParser;

import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwiftLazyCodeBlockElementType extends IReparseableElementType {
    /**
     * Identifiers that, as the first token after the opening brace, mark the body as accessors or
     * a mutating modifier rather than a getter body.
     */
    private static final Set<@NlsSafe String> modifierStarts = ContainerUtil.newHashSet("set", "get", "willSet", "didSet", "mutating", "nonmutating");

    public SwiftLazyCodeBlockElementType(@NonNls String debugName) {
        super(debugName, SwiftLanguage.INSTANCE);
    }

    @Override
    public boolean isParsable(@Nullable IElementType parentType, @NotNull CharSequence charSequence, @NotNull ITokenSequence tokenSequence, int startLexeme, int lexemeCount) {
        // Example: changed text "{ get { 1 } }" under an implicit getter lexes as L_CURLY then
        // IDENTIFIER "get", so the block is not reparsed as a code block.
        if (parentType == SwiftParserTypes.IMPLICIT_GETTER_CLAUSE && checkModifierStart(charSequence)) {
            return false;
        }
        // Otherwise the block is parsable only if its curly braces balance over the given lexeme
        // range.
        return hasProperBraceBalance(tokenSequence, startLexeme, lexemeCount, SwiftParserTypes.L_CURLY, SwiftParserTypes.R_CURLY);
    }

    public void parse(@NotNull PsiBuilder builder) {
        new SwiftParser().parseLight(this, builder);
    }

    private static boolean checkModifierStart(@NotNull CharSequence buffer) {
        // A fresh lexer runs over the whole changed text, separate from the token sequence passed
        // to isParsable.
        SwiftLexer lexer = new SwiftLexer();
        lexer.start(buffer);
        IElementType t1 = nextToken(lexer);

        // Text that does not start with an opening brace, once comments and whitespace are
        // skipped, is never treated as an accessor start.
        if (t1 != SwiftParserTypes.L_CURLY) {
            return false;
        }

        // Moves past the brace so the next significant token is the first thing inside the block.
        lexer.advance();
        IElementType t2 = nextToken(lexer);

        // An attribute marker right after the brace counts as a modifier start, whatever follows
        // it.
        if (t2 == SwiftParserTypes.AT) {
            return true;
        }
        else if (t2 == SwiftParserTypes.IDENTIFIER) {
            // Token text is compared exactly, so "Get" or "setter" do not match.
            String text = lexer.getTokenText();
            if (modifierStarts.contains(text)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Advances the lexer past comment, whitespace and error tokens and returns the first other
     * token type, leaving the lexer positioned on it.
     */
    @Nullable
    private static IElementType nextToken(@NotNull SwiftLexer lexer) {
        while (true) {
            IElementType type = lexer.getTokenType();
            if (!SwiftTokenTypes.COMMENT_LEAVES_WHITESPACES_ERRORS.contains(type)) {
                return type;
            }
            lexer.advance();
        }
    }
}
