/*
 * Supplies the lazy PurchaseManager of MobileSettingsFragment, looking it up in the Koin container
 * reached through the component passed in.
 */
package in.miriren.tvusage.mobile.settings;

import android.content.ComponentCallbacks;

import in.miriren.tvusage.purchase.PurchaseManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.ComponentCallbackExtKt;

public final class SettingsServiceResolver extends Lambda<PurchaseManager> implements Function0<PurchaseManager> {
    public final ComponentCallbacks callbacks;

    public SettingsServiceResolver(ComponentCallbacks callbacks) {
        // Arity 0 marks this as the no-argument Function0 that LazyKt.lazy expects.
        super(0);
        this.callbacks = callbacks;
    }

    /**
     * Fetches PurchaseManager through the callbacks given at construction, passing null for both
     * remaining arguments.
     */
    @Override
    public final PurchaseManager invoke() {
        // Runs at most once per Lazy, and with no matching definition the first read of
        // settingsServiceLazy throws.
        return ComponentCallbackExtKt.getKoin(callbacks).get(Reflection.getOrCreateKotlinClass(PurchaseManager.class), null, null);
    }
}
