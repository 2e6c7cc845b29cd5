/*
 * Lists the device's Google accounts and, when one is tapped, logs in at the server with that
 * account's name on a background thread. A successful answer leaves the session cookie in the
 * BluesNewsPrefsFile preferences, where Util.getCookie reads it, and closes the screen. Any other
 * outcome only logs, and the screen stays open for another try.
 */
package com.raldebex.chelsea;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/*
 * The account screen: pick an account of the device to log in at the server
 * The session cookie is kept for Util.getCookie
 */
public class AccountsActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts);
		
		final Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (Account account : accounts) {
			adapter.add(account.name);
		}
		
		ListView listView = (ListView) findViewById(R.id.accounts);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter was filled in the order of accounts, so the clicked position indexes
				// the same account.
				logIn(accounts[position].name);
			}
		});
	}
	
	/*
	 * Log in at the server into a new thread, keep the session cookie and close
	 */
	private void logIn(final String account) {
		// Android refuses network calls on the main thread, hence the separate thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL("https://app.example/secure/login?club=chelsea&account=" + URLEncoder.encode(account, "UTF-8"));
					HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
					String cookie = conn.getHeaderField("Set-Cookie");
					if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK && cookie != null) {
						// Only the part before the first semicolon is kept, so "session=abc;
						// Secure; HttpOnly" is stored as "session=abc".
						getSharedPreferences("BluesNewsPrefsFile", MODE_PRIVATE).edit().putString("cookie", cookie.split(";")[0]).commit();
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Blues News", "Failed to log in.");
				}
			}
		}).start();
	}
}
