/*
 * Reads the attached-file feature of a Comment that carries the attach-file stereotype by asking
 * the Twc resource for the file from the server; any other object, including null, raises
 * MPInvalidException.
 */
package com.tallezo.maplembse.special.twc.adapter.mpm;

import com.tallezo.maplembse.common.models.twc.TwcPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;
import com.tallezo.maplembse.special.twc.adapter.TwcAdapter;
import com.tallezo.maplembse.special.twc.adapter.TwcResource;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.exceptions.MPInvalidException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

public class MPMAttachedFile extends MPAbstractModifier {

    public MPMAttachedFile(MPBaseAdapter adapter) throws MPException {
        super(adapter);
    }

    @Override
    public EModelElement getModificationCriteria() {
        return TwcPackage.eINSTANCE.getTwcClass_AttachedFile();
    }

    @Override
    public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
        if (eobj != null && Util.isInstanceOf(eobj, M2Element.Comment) && StereotypeUtil.hasAttachFileStereotype(eobj)) {
            // The casts require the adapter to be a TwcAdapter whose resource is a TwcResource;
            // otherwise a ClassCastException is thrown before any server call.
            return ((TwcResource) ((TwcAdapter) adapter).getResource()).getFilefromServer(eobj);
        } else {
            throw new MPInvalidException("invaild feature");
        }
    }

    @Override
    public void set(EObject eObj, EStructuralFeature feature, Object value, Object oldValue) throws MPException {

    }
}
