package base;

/**
 * Base of the app's service components.
 */
public abstract class BaseComponent {
}
