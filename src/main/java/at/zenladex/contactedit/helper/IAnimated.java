/*
 * Declares the start and stop pair that AnimatedIcon implements for looping animations.
 */
package at.zenladex.contactedit.helper;

public interface IAnimated {
    public void start();

    public void stop();
}
