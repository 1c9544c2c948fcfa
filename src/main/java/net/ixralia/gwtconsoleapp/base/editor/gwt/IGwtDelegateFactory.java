/*
 * A generic factory that builds a T from an element E.
 */
package net.ixralia.gwtconsoleapp.base.editor.gwt;

public interface IGwtDelegateFactory<T, E> {

	T create(E element);
}
