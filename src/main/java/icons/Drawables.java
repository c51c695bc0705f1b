package icons;

import ca.dratador.app.R;

/** Icônes de l'application. */
public final class Drawables {
    public static final int notification = R.drawable.notification;

    private Drawables() {
    }
}
