package unnamed;

/**
 * The helper LazyHolder creates on first use.
 */
public final class ProgressTracker
{
}
