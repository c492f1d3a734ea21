/*
 * Dialogs build and open a shell on the given display and return it to the caller.
 */
package com.tallezo.maplembse.special.twc.adapter.dialog;

import java.util.Observable;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public interface TwcDialog
{
  public Shell open(Display display, Observable observable);
}
