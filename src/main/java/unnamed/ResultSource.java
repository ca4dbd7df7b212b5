/*
 * Exposes one integer result; IntroScreen reports load progress through it.
 */
package unnamed;

public abstract interface ResultSource
{
    public abstract int getResult();
}
