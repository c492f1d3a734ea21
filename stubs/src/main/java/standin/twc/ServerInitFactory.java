/*
 * Stand-in for the TWC client bundle's entry point: the TwcInitFactory service that gives the
 * plug-in the metamodel injection and the manager of the stand-in server.
 */
package standin.twc;

import com.tallezo.maplembse.special.twc.adapter.TwcInitFactory;
import com.tallezo.maplembse.special.twc.adapter.TwcInject;
import com.tallezo.maplembse.special.twc.adapter.TwcManager;

public class ServerInitFactory implements TwcInitFactory {

    @Override
    public TwcInject createInject(String nsURI) {
        return new ServerInject(nsURI);
    }

    @Override
    public TwcManager createManager() {
        return new ServerManager();
    }
}
