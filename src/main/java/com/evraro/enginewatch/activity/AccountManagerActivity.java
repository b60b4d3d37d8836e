/*
 * Lists the device's Google accounts with a check mark on each one that already has a database
 * row, and lets the user toggle that state. Tapping a stored account deletes its row. Tapping an
 * unstored one asks the platform account manager for an auth token, and stores the account once no
 * further authorization intent comes back. When authorization needs a system screen, the account
 * name is parked in a field and checked again on the next resume. The adapter rebuilds its rows
 * after every change, and closing the screen for good purges applications that lost their account.
 */
package com.evraro.enginewatch.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.auth.EngineWatchAccountManager;
import com.evraro.enginewatch.db.EngineWatchDBHelper;

public class AccountManagerActivity extends BaseListActivity<String> {

    private static final int MENU_ADD_ACCOUNT = 0;

    /**
     * Account waiting on a system authorization screen; set just before that screen starts and
     * consumed by onResume.
     */
    private String authorizingAccount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new EngineWatchDBHelper(this);

        AccountManagerAdapter adapter = new AccountManagerAdapter();
        setListAdapter(adapter);
        adapter.refresh();

        setEmptyText(R.string.empty_no_accounts);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_ACCOUNT, 0, R.string.menu_add_account)
            .setIcon(android.R.drawable.ic_menu_add);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId,
                                      MenuItem item) {
        // Every menu selection lands here without checking the item id, opening the platform sync
        // settings screen.
        Intent intent = new Intent("android.settings.SYNC_SETTINGS");
        startActivity(intent);
        return true;
    }

    public void onItemClick(AdapterView<?> parent,
                            View view,
                            int pos,
                            long id) {
        // The id comes from the adapter: -1 marks a system account with no database row, and any
        // other value is the stored row id.
        if (id != -1L) {
            //我们允许删除帐户，您可能想要删除帐户。
            helper.deleteAccount(id);
            // RESULT_OK tells the caller the stored accounts changed; ApplicationListActivity
            // syncs applications on that result.
            setResult(RESULT_OK);
        } else {
            //我们允许用户添加新帐户
            checkAccountAuthorized((String) getListAdapter().getItem(pos), true);
        }
        ((AccountManagerAdapter) getListAdapter()).refresh();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before the check so a later resume does not repeat it; passing false means a
        // declined authorization does not reopen the system screen.
        String authorizingAccount = this.authorizingAccount;
        this.authorizingAccount = null;
        if (authorizingAccount != null) {
            checkAccountAuthorized(authorizingAccount, false);
        }

        ((AccountManagerAdapter) getListAdapter()).refresh();
    }

    @Override
    protected void onDestroy() {
        // Applications without an account are deleted only when the activity is really closing,
        // not on a configuration restart.
        if (isFinishing()) {
            helper.removeOrphanedApplications();
        }

        super.onDestroy();
    }

    /* ---------------------------------------------------------------------------------------------
	 * 身份验证
	 * ---------------------------------------------------------------------------------------------
	 */

    private boolean checkAccountAuthorized(String account,
                                           boolean requestAuthorisation) {
        // Returns true only when a token was available without user interaction and the account
        // row was created; a pending authorization or any exception yields false.
        EngineWatchAccountManager acc = new EngineWatchAccountManager(getSystemService(ACCOUNT_SERVICE));

        try {
            Bundle bundle = acc.getAuthToken(account, false);
            Intent intent = acc.getIntentFromBundle(bundle);

            // A null intent means the token needed no user step, so the account counts as
            // authorized.
            if (intent == null) {
                helper.createAccount(account, null);
                setResult(RESULT_OK);
                return true;
            } else {
                if (requestAuthorisation) {
                    // Remembered so onResume can finish the check after the system screen returns.
                    authorizingAccount = account;
                    startActivity(intent);
                }
            }

        } catch (Exception e) {
            // Failures are only logged; the account stays unchecked in the list.
            e.printStackTrace();
        }

        return false;
    }

    /* ---------------------------------------------------------------------------------------------
	 * 内部类
	 * ---------------------------------------------------------------------------------------------
	 */

    private class AccountManagerAdapter extends BaseAdapter {

        class Account {
            final String email;
            final long id;

            public Account(String email,
                           long id) {
                this.email = email;
                this.id = id;
            }
        }


        /**
         * Starts empty so getCount is zero before the first refresh.
         */
        private Account[] accounts = new Account[0];

        public void refresh() {
            android.accounts.Account[] systemAccounts;
            AccountManager mgr = (AccountManager) getSystemService(ACCOUNT_SERVICE);

            systemAccounts = mgr.getAccountsByType("com.google");


            accounts = new Account[systemAccounts.length];
            // Slot i always mirrors system account i, so the loop direction does not change the
            // result.
            for (int i = systemAccounts.length - 1; i >= 0; i--) {
                long id = -1L;
                try {
                    // An IllegalArgumentException leaves id at -1, so that account shows
                    // unchecked.
                    id = helper.getAccountId(systemAccounts[i].name);
                } catch (IllegalArgumentException e) {
                    //不能保证引擎监视中的帐户和系统中的帐户是同步的！
                }
                accounts[i] = new Account(systemAccounts[i].name, id);
            }

            notifyDataSetChanged();
        }

        public int getCount() {
            return accounts.length;
        }

        public Object getItem(int position) {
            return accounts[position].email;
        }

        public long getItemId(int position) {
            // This id is what onItemClick receives, so -1 doubles as the not-stored signal.
            return accounts[position].id;
        }

        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
            }
            view.setText(accounts[position].email);
            // Checked exactly when the account has a database id.
            view.setChecked(accounts[position].id != -1L);
            return view;
        }
    }
}
