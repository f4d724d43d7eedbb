package in.miriren.tvusage.blocked;

import blockedscreen.BlockedAppScreenKt;

import cc.n_2;

import f0.g_2;

import mc.p;

import nc.i_2;

import w0.x_2;

/**
 * Holds the icon painter and app name taken when the activity was created. Each call either skips
 * the group or renders them.
 */
public final class BlockedAppContent extends i_2 implements p {
    public final x_2 painter;
    public final String appName;

    public BlockedAppContent(x_2 painter, String appName) {
        super(2);
        this.painter = painter;
        this.appName = appName;
    }

    @Override
    public final Object H(Object composerObject, Object changedObject) {
        g_2 composer = (g_2) composerObject;
        // Skip this group when nothing changed and the composer is skipping.
        if ((((Number) changedObject).intValue() & 0xb) == 2 && composer.B()) {
            composer.e();
        } else {
            BlockedAppScreenKt.BlockedAppScreen(painter, appName, composer, 8);
        }
        return n_2.a;
    }
}
