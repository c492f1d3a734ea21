/*
 * Shows a modal window listing the keys of the given map and, once it closes, maps the chosen name
 * back to its EObject through getSelection. open builds the shell and calls init, which adds the
 * prompt, the list and the OK and Cancel buttons along with their listeners. The listeners set or
 * clear the shared selection field and close the shell. open returns right after showing the
 * shell, so the caller must run the display's event loop until the shell is disposed before
 * reading the result.
 */
package com.tallezo.maplembse.special.twc.adapter.dialog;

import java.util.Map;
import java.util.Observable;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 *  Lets the user select, by name from a list, one of the available instances to share.
 */
public class SharedInstanceDialog implements TwcDialog
{
    /**
     * Column spans for the grid: the layout has MSPAN + 1 = 4 equal columns, and each button spans
     * BSPAN = 2, so OK and Cancel share one row.
     */
    private static final int LSPAN = 1;

    private static final int MSPAN = LSPAN * 3;

    private static final int BSPAN = 2;

    private Map<String, EObject> availableInstances;

    private String selection;

    /**
     * Static, so it holds the shell from the most recent open call of any instance, and every
     * listener closes that shell.
     */
    private static Shell shell;

    private Button okButton;

    private Button cancelButton;

    private List list;

    public SharedInstanceDialog(Map<String, EObject> availableInstances)
    {
        this.availableInstances = availableInstances;
    }

    public EObject getSelection()
    {
        // A selection is recorded only when exactly one list item was chosen, so getSelection sees
        // the last such name or null.
        return availableInstances.get(selection); // if user cancelled we would get a null value from the map
    }

    /**
     * initialize the GUI elements.
     */
    private void init()
    {
        // prompt the user
        Label label = new Label(shell, 2113);
        // The prompt is given MSPAN + 2 = 5 columns and 2 rows.
        label.setLayoutData(new GridData(SWT.FILL, SWT.LEFT, true, true, MSPAN + 2, 2));
        label.setText("Select the instance to share");

        // list of instance names
        list = new List(shell, 68228);
        // The list takes MSPAN + 1 = 4 columns, the full grid width, and MSPAN + 17 = 20 rows.
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, MSPAN + 1, MSPAN + 17));
        list.setSize(200, 150);
        // add instance names to list
        availableInstances.keySet().forEach(list::add);

        // ok and cancel buttons
        okButton = new Button(shell, SWT.NONE);
        okButton.setText("OK");
        okButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, BSPAN, LSPAN));
        // Starts disabled and is enabled by the list listener once a single item is selected.
        okButton.setEnabled(false);

        cancelButton = new Button(shell, SWT.NONE);
        cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, BSPAN, LSPAN));
        cancelButton.setText("Cancel");

        // add listeners
        list.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                String[] ss = list.getSelection();
                // An empty or multiple selection leaves both the OK button and the stored name
                // unchanged.
                if (ss != null && ss.length == 1)
                {
                    okButton.setEnabled(true);
                    selection = ss[0];
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                // The default selection event (a double click or Enter in an SWT List) accepts the
                // item and closes at once, without the OK button.
                String[] ss = list.getSelection();
                if (ss != null && ss.length == 1)
                {
                    selection = ss[0];
                    shell.close();
                }
            }
        });
        okButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Reads the list again instead of the stored name, so the closing choice is the
                // item selected at the moment OK is pressed.
                String[] ss = list.getSelection();
                if (ss != null && ss.length == 1)
                {
                    selection = ss[0];
                    shell.close();
                }
            }
        });
        cancelButton.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Clearing the name makes getSelection look up null in the map.
                selection = null;
                shell.close();
            }
        });
    }

    @Override
    public Shell open(Display display, Observable observable)
    {

        // System-modal, kept on top, titled and resizable.
        shell = new Shell(display, SWT.SYSTEM_MODAL | SWT.ON_TOP | SWT.TITLE | SWT.RESIZE);
        shell.setText("MapleMBSE");
        // True makes the four columns equal width.
        GridLayout layout = new GridLayout(MSPAN + 1, true);
        shell.setLayout(layout);

        init();

        shell.setSize(430, 350);

        // Returns without running an event loop; the caller keeps dispatching events until the
        // shell is disposed.
        shell.open();
        shell.setActive();
        return shell;
    }
}
