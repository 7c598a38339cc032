/*
 * Provides four fixed marker identities through one shared Markers instance, reachable from the
 * interface constant. Each marker is an anonymous implementation with no members, so markers can
 * only be told apart by reference identity.
 */
package app.core.marker;

public interface Marker {
    Markers markers = Markers.instance;

    final class Markers {

        static final Markers instance = new Markers();

        private final static Marker none = new Marker() { };

        static {
            new Marker() {};
        }

        private final static Marker startup = new Marker() {};
        private final static Marker secondary = new Marker() {};
        private final static Marker main = new Marker() {};

        /**
         * Private, so the static instance stays the only Markers object.
         */
        private Markers() {}

        public final Marker getMain() {
            return main;
        }

        public final Marker getNone() {
            return none;
        }

        public final Marker getSecondary() {
            return secondary;
        }

        public final Marker getStartup() {
            return startup;
        }
    }
}
