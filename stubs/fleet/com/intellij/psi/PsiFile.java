// Stand-in for the host platform: the element of a whole file.
package fleet.com.intellij.psi;

public interface PsiFile extends PsiElement {
}
