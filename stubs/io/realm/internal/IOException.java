/* Stand-in for Realm's unchecked IOException (see io.realm.Realm). */
package io.realm.internal;

public class IOException extends RuntimeException {
    public IOException(String message) {
        super(message);
    }
}
