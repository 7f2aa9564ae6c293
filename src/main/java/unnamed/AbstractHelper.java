package unnamed;

/**
 * Base for the small helpers that media tasks keep (MediaLoadTask holds an anonymous one). It
 * carries no members of its own.
 */
public abstract class AbstractHelper {
}
