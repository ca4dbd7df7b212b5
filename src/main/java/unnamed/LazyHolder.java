/*
 * Holds a ProgressTracker that is created on the first getHelper call and reused afterwards, plus
 * a public listener.
 */
package unnamed;

public final class LazyHolder implements CipherParams {

    private ProgressTracker helper;

    public CipherParams listener;

    public final ProgressTracker getHelper() {
        if (this.helper == null) {
            this.helper = new ProgressTracker();
        }
        return this.helper;
    }
}
