/*
 * Lets a fragment ask its host to show a page by index.
 */
package com.welvirix.app.fragment;

public interface OnSelectFragmentListener {
    void select(int id);
}
