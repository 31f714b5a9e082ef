/*
 * Shows the saved host list and lets the user pick a host, delete one, or ask to add one; the
 * choice is reported to the calling activity as its result. Hosts are stored as a JSON array of
 * objects with ADDR and PORT under the host_list key in the host_list preferences. The activity
 * loads that array into an in-memory list on create, edits that list, and writes the whole list
 * back on destroy. The static helpers read and append to the same stored array directly.
 */
package com.gallalio.android.EasyTCP;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostListActivity extends AppCompatActivity implements ListView.OnItemClickListener {

    private ListView listView;
    /**
     * Each map holds ADDR and PORT as strings, which the SimpleAdapter shows as the two lines of a
     * row.
     */
    private ArrayList<HashMap<String, String>> hosts;
    private SimpleAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.activity_host_list);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        hosts = new ArrayList<>();
        // The adapter wraps the hosts list itself, so its rows reflect changes to that list once
        // notifyDataSetChanged runs.
        adapter = new SimpleAdapter(this,
                hosts,
                android.R.layout.two_line_list_item,
                new String[]{"ADDR", "PORT"},
                new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        SharedPreferences pref = getSharedPreferences("host_list", MODE_PRIVATE);

        try {
            hosts.clear();
            String saved_hosts = pref.getString("host_list", "");

            // If nothing is saved, or the text is malformed, parsing throws and the catch leaves
            // the list empty. If an entry fails partway through, loading stops and the hosts read
            // before it are kept.
            JSONArray ary = new JSONArray(saved_hosts);
            for (int i = 0; i < ary.length(); ++i) {
                JSONObject obj = ary.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("ADDR", obj.getString("ADDR"));
                // getInt also accepts the numeric string form that onDestroy writes; the value is
                // converted back to a string for display.
                map.put("PORT", Integer.toString(obj.getInt("PORT")));
                hosts.add(map);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletions are persisted only here, when the activity is destroyed. PORT is written as
        // the string held in the map.
        try {
            JSONArray ary = new JSONArray();
            for(HashMap<String, String> host : hosts) {
                JSONObject obj = new JSONObject();
                obj.put("ADDR", host.get("ADDR"));
                obj.put("PORT", host.get("PORT"));
                ary.put(obj);
            }
            SharedPreferences pref = getSharedPreferences("host_list", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("host_list", ary.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Appends addr and port to the stored array unless an entry with the same address (ignoring
     * case) and the same port exists. For example, saving "Host", 80 after "host", 80 changes
     * nothing.
     */
    public static void saveHost(Context context, String addr, int port) {
        SharedPreferences pref = context.getSharedPreferences("host_list", Context.MODE_PRIVATE);
        JSONArray ary;
        try {
            String saved_hosts = pref.getString("host_list", "");
            ary = new JSONArray(saved_hosts);
        } catch (JSONException e) {
            // A missing or unreadable list starts a fresh array, so the first save creates it.
            ary = new JSONArray();
        }

        try {
            for(int i = 0; i < ary.length(); ++ i) {
                JSONObject obj = ary.getJSONObject(i);
                if(addr.equalsIgnoreCase(obj.getString("ADDR"))
                        && port == obj.getInt("PORT")) {
                    return;
                }
            }

            JSONObject obj = new JSONObject();
            obj.put("ADDR", addr);
            obj.put("PORT", port);

            ary.put(obj);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("host_list", ary.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when nothing is stored, when the stored text does not parse, or when the array
     * has no entries.
     */
    public static boolean isHostListEmpty(Context context) {
        SharedPreferences pref = context.getSharedPreferences("host_list", Context.MODE_PRIVATE);
        try {
            String saved_hosts = pref.getString("host_list", "");

            return new JSONArray(saved_hosts).length() == 0;

        } catch (JSONException e) {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = menuInfo.position;

        // Item id 1 is the Delete item added in onCreateContextMenu. Removing it changes only the
        // in-memory list until onDestroy saves it.
        if (position != -1 && item.getItemId() == 1) {
            hosts.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // A position of -1 means the long press did not land on a row; in that case no menu items
        // are added.
        if (position != -1) {
            HashMap<String, String> map = hosts.get(position);
            menu.setHeaderTitle(map.get("ADDR"));
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.host_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String, String> map = hosts.get(position);
        String address = map.get("ADDR");
        String port_str = map.get("PORT");
        // PORT is held as a string in the map, so it is parsed back to an int for the result
        // extra.
        int port = Integer.parseInt(port_str);

        Intent intent = new Intent();
        intent.putExtra("address", address);
        intent.putExtra("port", port);

        // The caller receives RESULT_OK with the "address" and "port" extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add:
                // RESULT_FIRST_USER is how the add action is reported to the caller, as distinct
                // from RESULT_OK with a picked host.
                setResult(RESULT_FIRST_USER);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
