package in.miriren.tvusage.blocked;

import android.content.ComponentCallbacks;

import appinfo.AppInfoRepository;

import f3.s0_2;

import mc.a_2;

import nc.i_2;
import nc.u_2;

public final class ServiceResolver extends i_2 implements a_2 {
    public final ComponentCallbacks callbacks;

    public ServiceResolver(ComponentCallbacks callbacks) {
        super(0);
        this.callbacks = callbacks;
    }

    /**
     * Looks up AppInfoRepository through the callbacks given at construction, with null for both
     * other arguments.
     */
    @Override
    public final Object g() {
        return s0_2.c(callbacks).a(u_2.a(AppInfoRepository.class), null, null);
    }
}
