// Stand-in for the host platform: the source a file element is created from.
package fleet.com.intellij.psi;

public interface FileViewProvider {
}
