/*
 * Compose body of the blocked screen. It keeps the painter and app name taken in the activity and,
 * when invoked, draws BlockedAppScreen with them unless the composer can skip this group.
 */
package in.miriren.tvusage.blocked;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.graphics.painter.Painter;

import blockedscreen.BlockedAppScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class BlockedAppContent extends Lambda<Unit> implements Function2<Composer, Integer, Unit> {
    public final Painter painter;
    public final String appName;

    public BlockedAppContent(Painter painter, String appName) {
        // Arity 2 matches the Composer and change-flag parameters of Function2.
        super(2);
        this.painter = painter;
        this.appName = appName;
    }

    @Override
    public final Unit invoke(Composer composer, Integer changed) {
        // Skip this group when nothing changed and the composer is skipping.
        if ((changed & 0xb) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Passes the same composer down, so the screen's groups nest under this one.
            BlockedAppScreenKt.BlockedAppScreen(painter, appName, composer, 8);
        }
        return Unit.INSTANCE;
    }
}
