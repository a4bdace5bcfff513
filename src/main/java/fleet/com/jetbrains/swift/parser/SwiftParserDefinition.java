/*
 * Connects the Swift lexer, parser, file root type and token classes to the platform's
 * ParserDefinition contract, so Swift text can be tokenized and parsed into an AST. The token sets
 * mark which tokens are whitespace, comments and string literals. createElement and createFile
 * both throw UnsupportedOperationException, so this definition yields AST nodes only, with no PSI
 * elements or files.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.ParserDefinition;
import fleet.com.intellij.lang.PsiParser;
import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.project.Project;
import fleet.com.intellij.psi.FileViewProvider;
import fleet.com.intellij.psi.PsiElement;
import fleet.com.intellij.psi.PsiFile;
import fleet.com.intellij.psi.tree.IFileElementType;
import fleet.com.intellij.psi.tree.TokenSet;
import fleet.com.jetbrains.swift.lexer.SwiftCommentLexer;
import fleet.com.jetbrains.swift.lexer.SwiftLexer;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;

import org.jetbrains.annotations.NotNull;

public class SwiftParserDefinition implements ParserDefinition {
    @NotNull
    @Override
    public Lexer createLexer(Project project) {
        // Delegates to the static getLexer, so each call gets a fresh SwiftLexer and the project
        // argument is ignored.
        return getLexer();
    }

    @NotNull
    @Override
    public PsiParser createParser(Project project) {
        // A new SwiftParser is returned on every call; the project is not consulted.
        return new SwiftParser();
    }

    @NotNull
    @Override
    public IFileElementType getFileNodeType() {
        return SwiftTokenTypes.SWIFT_FILE;
    }

    @NotNull
    @Override
    public TokenSet getWhitespaceTokens() {
        return SwiftTokenTypes.WHITESPACES;
    }

    @NotNull
    @Override
    public TokenSet getCommentTokens() {
        return SwiftTokenTypes.COMMENTS;
    }

    @NotNull
    @Override
    public TokenSet getStringLiteralElements() {
        return SwiftTokenTypes.ALL_STRINGS;
    }

    @NotNull
    @Override
    public PsiElement createElement(ASTNode node) {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
        throw new UnsupportedOperationException();
    }


    @NotNull
    public static Lexer getLexer() {
        // Static, so code without a ParserDefinition instance can obtain a lexer; every call
        // builds a new one, so callers never share an instance.
        return new SwiftLexer();
    }

    @NotNull
    public static Lexer getCommentLexer() {
        // A separate lexer for comment text, also created new on each call.
        return new SwiftCommentLexer();
    }
}
