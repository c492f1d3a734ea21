package com.tallezo.maplembse.special.twc.adapter;

import org.openmbee.mpspi.exceptions.MPException;

public interface TwcInject {
    /**
     * Inject twc modules as classes are available after TWC intiailization
     */
    public void inject() throws MPException;

    /**
     * Restart injection if the previous injection was failed.
     */
    public void restartInjection(); // for retry

}
