/*
 * Declares a single hook that views implement to release their resources on teardown.
 */
package melvavo.panels;

public interface DisposableView {
	void disposeView();
}
