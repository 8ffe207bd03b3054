/*
 * Callbacks a MyButton sends on press, release and move, with its left-bounds flag.
 */
package com.welvirix.app;

public interface MyButtonLinster {

    void down(MyButton myButton);

    void up(MyButton myButton);

    void move(MyButton myButton,boolean tag);

}
