// Stand-in for the host platform: a last-in first-out stack (push, pop, peek, isEmpty).
package fleet.com.intellij.util.containers;

import java.util.ArrayDeque;

/**
 * Based on ArrayDeque, so pushing null throws NullPointerException, unlike the platform's
 * list-based Stack, which accepts null.
 */
public class Stack<T> extends ArrayDeque<T> {
}
