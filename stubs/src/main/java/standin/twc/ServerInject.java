/*
 * Stand-in for the TWC client bundle's injection: fills the public static fields of TwcConstants and
 * M2Element by name from the server's UML metamodel of one nsURI (UmlMetamodel). "X" is EClass or
 * EEnum X, "X$f" is feature f of X (inherited ones too), an EPackage field is the package of that
 * name (M2Element.ePACKAGE is the UML package). A field the version lacks stays null when it is
 * annotated @TwcJavaPackage(isOptional = true); any other missing name fails the injection.
 */
package standin.twc;

import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.special.twc.adapter.TwcConstants;
import com.tallezo.maplembse.special.twc.adapter.TwcInject;
import com.tallezo.maplembse.special.twc.adapter.annotation.TwcJavaPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.openmbee.mpspi.exceptions.MPException;

public class ServerInject implements TwcInject {
    private static final Logger LOGGER = Logger.getLogger(ServerInject.class);

    private final String nsURI;
    private boolean injected;

    public ServerInject(String nsURI) {
        this.nsURI = nsURI;
    }

    @Override
    public void inject() throws MPException {
        EPackage uml;
        try {
            uml = UmlMetamodel.get(nsURI);
        } catch (IllegalArgumentException e) {
            throw new MPException(e.getMessage(), e);
        }
        fill(TwcConstants.class, uml);
        fill(M2Element.class, uml);
        injected = true;
    }

    /** Injects again only when the last injection failed; filled fields stay as they are. */
    @Override
    public void restartInjection() {
        if (injected) {
            return;
        }
        try {
            inject();
        } catch (MPException e) {
            LOGGER.error("Injection of " + nsURI + " failed", e);
        }
    }

    private static void fill(Class<?> holder, EPackage uml) throws MPException {
        for (Field field : holder.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            Object value = resolve(field, uml);
            TwcJavaPackage annotation = field.getAnnotation(TwcJavaPackage.class);
            if (value == null && (annotation == null || !annotation.isOptional())) {
                throw new MPException("The metamodel " + uml.getNsURI() + " has no " + field.getName()
                        + " for " + holder.getSimpleName());
            }
            try {
                field.set(null, value);
            } catch (IllegalAccessException e) {
                throw new MPException("Cannot set " + holder.getSimpleName() + "." + field.getName(), e);
            }
        }
    }

    /** The metamodel element a field names, or null when there is none of the field's type. */
    private static Object resolve(Field field, EPackage uml) {
        String name = field.getName();
        Object value;
        if (field.getType() == EPackage.class) {
            value = "ePACKAGE".equals(name) ? uml : UmlMetamodel.extraPackage(name);
        } else {
            int i = name.indexOf('$');
            EClassifier classifier = uml.getEClassifier(i < 0 ? name : name.substring(0, i));
            if (i < 0) {
                value = classifier;
            } else {
                value = classifier instanceof EClass ? ((EClass) classifier).getEStructuralFeature(name.substring(i + 1)) : null;
            }
        }
        return field.getType().isInstance(value) ? value : null;
    }
}
