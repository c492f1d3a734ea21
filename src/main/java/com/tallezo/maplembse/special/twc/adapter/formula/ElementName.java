package com.tallezo.maplembse.special.twc.adapter.formula;

import com.tallezo.maplembse.common.models.MSEPackage;
import com.tallezo.maplembse.generic.uml.adapter.M2Element;
import com.tallezo.maplembse.generic.uml.adapter.Util;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.openmbee.mpspi.exceptions.MPException;
import org.openmbee.mpspi.modifier.MPAbstractModifier;
import org.openmbee.mpspi.svc.MPBaseAdapter;

/**
 * Get's an element's name or qualified name. The qualified name includes the pathname of the owning namespace. For
 * arbitrary elements, however, the qualified name may not include all namespaces in its path, because not all elements
 * are within namespaces. The inner class {@code QualifiedElementName} uses the qualified name as the value, rather than
 * the simple name
 * 
 * 
 */
public class ElementName extends MPAbstractModifier {

	/**
	 * Fixed at construction: true reads qualifiedName, false reads name.
	 */
	private final boolean isQualified;

	/**
	 * By default the simple name is used.
	 */
	public ElementName(MPBaseAdapter adapter) throws MPException {
		this(adapter, false);
	}

	/**
	 * @param adapter
	 * 
	 * @param isQualified
	 *            If true, then qualified name is used, otherwise it is just the name
	 */
	public ElementName(MPBaseAdapter adapter, boolean isQualified) throws MPException {
		super(adapter);
		this.isQualified = isQualified;
	}

	@Override
	public EModelElement getModificationCriteria() {
		return MSEPackage.eINSTANCE.getInternalClass_ElementName();
	}

	@Override
	public Object get(EObject eobj, EStructuralFeature feature) throws MPException {
		// Elements that are not named elements give an empty string rather than null or an
		// exception.
		if (Util.isInstanceOf(eobj, M2Element.NamedElement)) {
			EStructuralFeature esf = isQualified ? M2Element.NamedElement$qualifiedName
					: M2Element.NamedElement$name;
			return eobj.eGet(esf);
		} else
			return String.valueOf("");
	}

	/**
	 * Gives the qualified name of the element
	 * 
	 * 
	 */
	public static class QualifiedElementName extends ElementName {
		/**
		 * Same lookup with the qualified flag set; only the modification criteria differ, so this
		 * is registered for its own feature.
		 */
		public QualifiedElementName(MPBaseAdapter adapter) throws MPException {
			super(adapter, true);
		}

		@Override
		public EModelElement getModificationCriteria() {
			return MSEPackage.eINSTANCE.getInternalClass_ElementQualifiedName();
		}
	}
}
