/*
 * Stand-in for the TWC client bundle's login dialog: a plain SWT shell showing the server, user,
 * project and branch of the TwcParameters it observes, with their message. OK applies the fields
 * to the parameters and closes the shell.
 */
package standin.twc;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.tallezo.maplembse.special.twc.adapter.TwcParameters;
import com.tallezo.maplembse.special.twc.adapter.dialog.TwcDialog;

@SuppressWarnings("deprecation")
public class LoginDialog implements TwcDialog, Observer {

    private TwcParameters params;
    private Shell shell;
    private Text host, port, user, password;
    private Combo project, branch;
    private Label message;

    @Override
    public Shell open(Display display, Observable observable) {
        params = (TwcParameters) observable;
        shell = new Shell(display, SWT.DIALOG_TRIM);
        shell.setText("TWC Login");
        shell.setLayout(new GridLayout(2, false));
        host = text("Server", params.getHost(), SWT.NONE);
        port = text("Port", params.getPort(), SWT.NONE);
        user = text("User", params.getUsername(), SWT.NONE);
        password = text("Password", "", SWT.PASSWORD);
        project = combo("Project", params.getProjectList(), params.getProject());
        branch = combo("Branch", params.getBranchList(), params.getBranch());
        message = new Label(shell, SWT.WRAP);
        message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        message.setText(params.getMessage());
        final Button ok = new Button(shell, SWT.PUSH);
        ok.setText("OK");
        ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        ok.addListener(SWT.Selection, e -> apply());
        shell.setDefaultButton(ok);
        shell.pack();
        shell.open();
        return shell;
    }

    private Text text(String label, String value, int style) {
        new Label(shell, SWT.NONE).setText(label);
        final Text t = new Text(shell, SWT.BORDER | style);
        t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        t.setText(value);
        return t;
    }

    private Combo combo(String label, Collection<String> items, String value) {
        new Label(shell, SWT.NONE).setText(label);
        final Combo c = new Combo(shell, SWT.DROP_DOWN);
        c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        c.setItems(items.toArray(new String[0]));
        c.setText(value);
        return c;
    }

    /** Applies the fields to the parameters and closes the dialog. */
    private void apply() {
        params.setHost(host.getText().trim());
        params.setPort(port.getText().trim());
        params.setUsername(user.getText().trim());
        if (!password.getText().isEmpty()) {
            params.setPassword(password.getText());
        }
        params.setProject(project.getText());
        params.setBranch(branch.getText().trim());
        shell.close();
    }

    @Override
    public void update(Observable o, Object arg) {
        final Shell s = shell;
        if (s != null && !s.isDisposed()) {
            s.getDisplay().asyncExec(() -> {
                if (!s.isDisposed()) {
                    message.setText(params.getMessage());
                    project.setItems(params.getProjectList().toArray(new String[0]));
                    project.setText(params.getProject());
                }
            });
        }
    }
}
