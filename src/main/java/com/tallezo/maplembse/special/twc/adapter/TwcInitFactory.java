package com.tallezo.maplembse.special.twc.adapter;

public interface TwcInitFactory {
    /**
     * @param nsURI which is Stereotype metamodel version
     * @return
     */
    TwcInject createInject(String nsURI);

    TwcManager createManager();
}
