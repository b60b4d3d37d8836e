/*
 * Lists the stored accounts by email and lets the user add, edit or remove them through an options
 * menu, a context menu and a dialog with user and password fields. Each change goes to the
 * database helper, then refreshCursor reloads the list and the result becomes RESULT_OK. An empty
 * list on resume opens the add dialog at once. When the activity finishes, the helper removes
 * orphaned applications.
 */
package com.evraro.enginewatch.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.db.EngineWatchDBHelper;

public class BasicAccountActivity extends BaseListActivity<String> {

    private static final int MENU_ADD_ACCOUNT = 0;
    private static final int MENU_EDIT_ACCOUNT = 1;
    private static final int MENU_REMOVE_ACCOUNT = 2;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new EngineWatchDBHelper(this);
        Cursor cursor = helper.getAccounts();
        // The managed cursor is deactivated and requeried with the activity's lifecycle.
        startManagingCursor(cursor);
        setListAdapter(new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                cursor,
                new String[]{"email"},
                new int[]{android.R.id.text1}));

        getListView().setOnItemClickListener(this);
        getListView().setOnCreateContextMenuListener(this);
        registerForContextMenu(getListView());

        // Callers get RESULT_CANCELED unless an account is added or removed.
        setResult(RESULT_CANCELED);
        setEmptyText(R.string.empty_no_accounts);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, MENU_ADD_ACCOUNT, 0, getString(R.string.menu_add_account))
                .setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Edit and remove items are offered only for long presses on the list itself.
        if (v == getListView()) {
            menu.add(0, MENU_EDIT_ACCOUNT, 0, getString(R.string.menu_edit_account));
            menu.add(0, MENU_REMOVE_ACCOUNT, 0, getString(R.string.menu_delete_account));
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_EDIT_ACCOUNT:
                // Editing needs the email read from the row at this position; removing needs only
                // the row id, which a cursor adapter takes from the _id column.
                editAccount(menuInfo.position);
                break;
            case MENU_REMOVE_ACCOUNT:
                removeAccount(menuInfo.id);
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after onCreate and on every return to the screen, so the add dialog reopens as
        // long as no account exists.
        if (getListView().getCount() == 0)
            showNewOrEditAccountDialog(null);
    }

    private void editAccount(final int position) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no email column.
        showNewOrEditAccountDialog(cursor.getString(cursor.getColumnIndexOrThrow("email")));
    }

    private void removeAccount(final long id) {
        helper.deleteAccount(id);
        refreshCursor();
        setResult(RESULT_OK);
    }

    /**
     * A null account opens an empty dialog for a new account; otherwise the user field is
     * prefilled with that email.
     */
    private void showNewOrEditAccountDialog(final String account) {
        View view = LayoutInflater.from(this).inflate(R.layout.edit_account, null);
        final EditText user = (EditText) view.findViewById(R.id.account_user);
        final EditText password = (EditText) view.findViewById(R.id.account_password);

        if (account != null)
            user.setText(account);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                // BUTTON1 is the positive (OK) button; the cancel button shares this listener and
                // only dismisses.
                if (which == DialogInterface.BUTTON1) {
                    // If either field is empty, nothing is saved.
                    if (!"".equals(user.getText().toString()) && !"".equals(password.getText().toString())) {
                        // An edit that changes the email replaces the account it started from.
                        if (account != null && !account.equals(user.getText().toString()))
                            helper.deleteAccount(helper.getAccountId(account));
                        // Saving under an email that already exists replaces that account, so
                        // editing only the password deletes the old row and creates it again.
                        addAccount(user.getText().toString(), password.getText().toString());
                        dialog.dismiss();
                    }
                }
                else
                    dialog.dismiss();
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_account_title))
                .setPositiveButton(getString(R.string.ok), listener)
                .setNegativeButton(getString(R.string.cancel), listener)
                .create();

        // The view is attached after create(), before show().
        dialog.setView(view);
        dialog.show();
    }

    private void addAccount(final String user, final String password) {
        try {
            // An IllegalArgumentException from the lookup is taken to mean no account with this
            // email exists, so creation goes ahead.
            long id = helper.getAccountId(user);
            helper.deleteAccount(id);
        } catch (IllegalArgumentException e) {}
        // The password is passed to the helper as a char array.
        helper.createAccount(user, password.toCharArray());
        refreshCursor();
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        // The check runs only when the activity is really closing, not on a configuration change.
        if (isFinishing())
            helper.removeOrphanedApplications();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Handles items from both menus by id; only the context-menu items carry
        // AdapterContextMenuInfo, which the edit and remove cases cast.
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_ADD_ACCOUNT:
                showNewOrEditAccountDialog(null);
                break;
            case MENU_EDIT_ACCOUNT:
                editAccount(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
                break;
            case MENU_REMOVE_ACCOUNT:
                removeAccount(((AdapterView.AdapterContextMenuInfo) menuInfo).id);
                break;
            default:
                result = false;
        }
        return result;
    }
}
