/*
 * Callbacks through which a listener receives steering degrees, releases and press or sideways
 * events.
 */
package com.welvirix.app;

public interface CustomImageMoveLister {
	public abstract void moveTo(byte degree);

	public abstract void release();

	public abstract void up(CustomImageView imageView);

	public abstract void down(CustomImageView imageView);
    
    public abstract void move(CustomImageView imageView,boolean isLeft);

}
