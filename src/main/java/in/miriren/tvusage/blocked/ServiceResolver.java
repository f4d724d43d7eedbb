/*
 * Supplies the lazy repository in BlockedAppActivity by asking the Koin container of the given
 * component for an AppInfoRepository, with no qualifier and no parameters.
 */
package in.miriren.tvusage.blocked;

import android.content.ComponentCallbacks;

import in.miriren.tvusage.repo.AppInfoRepository;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.ComponentCallbackExtKt;

public final class ServiceResolver extends Lambda<AppInfoRepository> implements Function0<AppInfoRepository> {
    public final ComponentCallbacks callbacks;

    public ServiceResolver(ComponentCallbacks callbacks) {
        super(0);
        this.callbacks = callbacks;
    }

    @Override
    public final AppInfoRepository invoke() {
        // LazyKt.lazy caches the result, so this runs once per Lazy, and a missing definition
        // throws on first use.
        return ComponentCallbackExtKt.getKoin(callbacks).get(Reflection.getOrCreateKotlinClass(AppInfoRepository.class), null, null);
    }
}
