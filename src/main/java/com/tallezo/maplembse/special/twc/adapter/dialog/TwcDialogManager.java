/*
 * Runs dialogs one at a time on a dedicated thread that owns an SWT Display. Callers use open, or
 * the messageBox helpers built on it; open waits until no dialog is pending, hands over the dialog
 * and its Observable, wakes the worker, then blocks until the worker clears targetDialog. The
 * worker loops forever in runDialogs under the same monitor: it opens the dialog, dispatches
 * events until its shell is disposed, clears the pending fields and calls notifyAll. Helpers also
 * track double-click timing and read the Shift key state.
 */
package com.tallezo.maplembse.special.twc.adapter.dialog;

import java.awt.Toolkit;
import java.util.Observable;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.openmbee.mpspi.exceptions.MPException;

public class TwcDialogManager extends Thread
{
  public static final Logger LOGGER = Logger.getLogger(TwcDialogManager.class);

  /**
   * Passed to the pending dialog's open call; it is set together with targetDialog and cleared
   * with it.
   */
  Observable observable;

  /**
   * Shows an SWT MessageBox and keeps the id of the button that closed it, which the messageBox
   * helpers return.
   */
  private static class MBox implements TwcDialog
  {
    private final String message;

    private int result;

    private final int style;

    private String title = "MapleMBSE";

    public MBox(String message, int style)
    {
      this.message = message;
      this.style = style;
    }

    public MBox(String title, String message, int style)
    {
      this.title  = title; 
      this.message = message;
      this.style   = style;
    }

    public int getResult()
    {
      return result;
    }

    @Override
    public Shell open(Display display, Observable observable)
    {
      // The shell exists only as the message box's parent; MessageBox.open blocks until the box is
      // dismissed, and closing the shell afterwards lets the manager's event loop end at once.
      Shell shell = new Shell(display, SWT.SYSTEM_MODAL | SWT.ON_TOP | SWT.TITLE);
      shell.setText("MapleMBSE TWC Adapter");
      MessageBox mbox = new MessageBox(shell, style);
      mbox.setText(title);
      mbox.setMessage(message);
      // The id of the pressed button, for example SWT.OK or SWT.CANCEL.
      result = mbox.open();

      shell.close();

      return shell;
    }
  }

  private Display display;

  /**
   * Zero means no click recorded; isDoubleClick then compares the whole current time in
   * milliseconds against the interval and returns false.
   */
  private long lastClickTime = 0;

  private TwcDialog targetDialog = null;

  public TwcDialogManager()
  {
    super("TwcDialogManager");
    // The worker thread starts as soon as the manager is constructed.
    start();
  }

  public void clearClicked()
  {
    lastClickTime = 0;
  }

  public Display getDisplay()
  {
    if (display != null)
    {
      return display;
    }
    // Called from openDialog on the worker, so the found or new Display belongs to the worker
    // thread and is cached for later dialogs.
    Thread th = Thread.currentThread();
    display = Display.findDisplay(th);
    if (display == null)
    {
      display = new Display();
    }
    return display;
  }

  public TwcDialog getTargetDialog()
  {
    return targetDialog;
  }

  public boolean isDoubleClick()
  {
    int maxInterval = getDoubleClickInterval();
    // With a 500 ms interval, a check 300 ms after justClicked returns true, and a check 600 ms
    // after returns false.
    return System.currentTimeMillis() - lastClickTime < maxInterval;
  }

  public boolean isShiftPressed()
  {
    try
    {
      // Bit 0x8000 of the Win32 key state is set while the key is held down; any Throwable, such
      // as the Win32 class failing to load, gives false.
      return (OS.GetKeyState(OS.VK_SHIFT) & 0x8000) != 0;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  public void justClicked()
  {
    lastClickTime = System.currentTimeMillis();
  }

  public int messageBox(String title, String message, int style)
  {
    MBox mbox = new MBox(title, message, style);
    // open returns only after the worker has cleared the dialog, so the result has already been
    // set.
    open(mbox, null);
    
    return mbox.getResult();
  }

  public int messageBox(String message, int style)
  {
    MBox mbox = new MBox(message, style);
    open(mbox, null);
    
    return mbox.getResult();
  }

  public boolean messageBoxAsk(String message)
  {
    // True only when OK was pressed.
    return messageBox(message, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL) == SWT.OK;
  }

  public boolean messageBoxErr(String message)
  {
    return messageBox(message, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL) == SWT.OK;
  }

  public void open(TwcDialog dialog, Observable o)
  {
    synchronized (this)
    {
      // Waits while another caller's dialog is pending or showing.
      while (targetDialog != null)
      {
        waitInternal();
      }
      targetDialog = dialog;
      observable   = o; 
      // Wakes a waiting thread so the worker can pick up the new dialog.
      notify();
      // Compared by identity: the caller waits until the worker clears the field after this
      // dialog's shell is disposed, or after a failure.
      while (targetDialog == dialog)
      {
        waitInternal();
      }
    }
  }

  @Override
  public void run()
  {
    // The Display this thread made is disposed when the thread ends (stop()), so a later manager
    // can make the next one.
    try
    {
      runDialogs();
    }
    finally
    {
      if (display != null)
      {
        display.dispose();
      }
    }
  }

  private void runDialogs()
  {
    synchronized (this)
    {
      // Never exits normally, so the monitor is released only inside wait calls.
      for (;;)
      {
        if (targetDialog != null)
        {
          try
          {
            openDialog(targetDialog);
          }
          catch (Throwable th)
          {
            // On failure the pending dialog is cleared anyway, so the blocked caller is released,
            // and the closed display is dropped so that the next dialog makes a new one.
            LOGGER.error("The dialog failed", th);
            targetDialog = null;
            observable  = null;
            if (display != null)
            {
              display.close();
              display = null;
            }
          }
          // Wakes the caller waiting for completion along with any callers queued to submit a
          // dialog.
          notifyAll();
        }
        else
        {
          // Idles until a caller hands over a dialog.
          waitInternal();
        }
      }
    }
  }

  private int getDoubleClickInterval()
  {
    Toolkit tk = Toolkit.getDefaultToolkit();
    Integer interval = (Integer) tk.getDesktopProperty("awt.multiClickInterval"); //$NON-NLS-1$
    if (interval == null)
    {
      // Falls back to 1000 ms when the desktop does not supply the property.
      return 1000;
    }
    else
    {
      return interval.intValue();
    }
  }

  private void openDialog(TwcDialog dialog) throws MPException
  {
    Display d = getDisplay();
    Shell shell = dialog.open(d, observable);
    // Dispatches events for the dialog and sleeps when none are queued, until its shell is
    // disposed.
    while (!shell.isDisposed())
    {
      if (!d.readAndDispatch())
      {
        d.sleep();
      }
    }
    // Clearing the fields here marks the dialog finished; runDialogs then calls notifyAll so the
    // blocked caller can return.
    targetDialog = null;
    observable = null; 
  }

  private void waitInternal()
  {
    try
    {
      // wait releases the monitor; an interrupt is ignored because every caller re-checks its
      // condition in a loop.
      wait();
    }
    catch (InterruptedException e)
    {
      // just try again
    }
  }
}
