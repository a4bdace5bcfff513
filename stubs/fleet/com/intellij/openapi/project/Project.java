// Stand-in for the host platform: the project a lexer or parser is created for.
package fleet.com.intellij.openapi.project;

public interface Project {
}
