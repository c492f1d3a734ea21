/*
 * Stand-in for the TWC client bundle's activator: registers ServerInitFactory as the OSGi service
 * TwcInitFactory.
 */
package standin.twc;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.tallezo.maplembse.special.twc.adapter.TwcInitFactory;

public class ServerActivator implements BundleActivator {

    private ServiceRegistration<TwcInitFactory> registration;

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(TwcInitFactory.class, new ServerInitFactory(), null);
    }

    @Override
    public void stop(BundleContext context) {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
