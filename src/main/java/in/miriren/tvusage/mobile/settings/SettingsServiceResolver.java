package in.miriren.tvusage.mobile.settings;

import android.content.ComponentCallbacks;

import f3.s0_2;

import mc.a_2;

import nc.i_2;
import nc.u_2;

import usagedata.UsageRepository;

public final class SettingsServiceResolver extends i_2 implements a_2 {
    public final ComponentCallbacks callbacks;

    public SettingsServiceResolver(ComponentCallbacks callbacks) {
        super(0);
        this.callbacks = callbacks;
    }

    /**
     * Fetches UsageRepository through the callbacks given at construction, passing null for both
     * remaining arguments.
     */
    @Override
    public final Object g() {
        return s0_2.c(callbacks).a(u_2.a(UsageRepository.class), null, null);
    }
}
