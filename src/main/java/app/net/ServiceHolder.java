/*
 * Subclass of BaseComponent whose static getInstance method returns null.
 */
package app.net;

import base.BaseComponent;

public class ServiceHolder extends BaseComponent {
    public static ServiceHolder getInstance() {
        return null;
    }
}
