/*
 * Manages the list of saved commands. Each command is a title mapped to Base64-encoded bytes in
 * the BlueSPP_Commands preferences, and the list shows titles only, with single selection. The add
 * dialog takes a title and content as text or hex. Text is converted to bytes with the charset
 * from the default preferences, and hex through EasyTCPActivity.hexToBytes. Invalid input keeps
 * the dialog open through setDialogClosable, and loadCommands rebuilds the list from storage after
 * each save.
 */
package com.gallalio.android.EasyTCP;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

public class MessageListActivity extends AppCompatActivity {

    private ArrayAdapter<String> adapter;
    private TextView emptyView;
    private ListView listView;
    /**
     * Used when the Charset preference is unset; text commands are encoded with this charset.
     */
    private String charset = "UTF-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setContentView(R.layout.activity_message_list);

        listView = (ListView) findViewById(android.R.id.list);
        emptyView = (TextView) findViewById(android.R.id.empty);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        charset = sharedPref.getString("Charset", charset);

        //noinspection ConstantConditions
        adapter = new ArrayAdapter<>(MessageListActivity.this,
                android.R.layout.simple_list_item_single_choice);

        listView.setAdapter(adapter);
        // Single-choice mode lets the delete action find the selected title through
        // getCheckedItemPosition.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        loadCommands();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_list, menu);
        // The first item of the message_list menu is always shown in the action bar.
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add_message: {
                @SuppressLint("InflateParams")
                final View dialogView = LayoutInflater.from(MessageListActivity.this)
                        .inflate(R.layout.dialog_add_message, null);
                final RadioGroup formatGroup = (RadioGroup) dialogView.findViewById(R.id.format);
                final EditText titleInput = (EditText) dialogView.findViewById(R.id.title);
                final HexEditText contentInput = (HexEditText) dialogView.findViewById(R.id.content);

                // Changing the format radio switches the content field's input mode, which also
                // clears whatever was typed.
                formatGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        contentInput.setHexMode(checkedId == R.id.hex);
                    }
                });

                //noinspection ConstantConditions
                new AlertDialog.Builder(MessageListActivity.this)
                        .setTitle(R.string.add_command)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String title = titleInput.getText().toString();
                                String content = contentInput.getText().toString();
                                // An empty title or empty content shows a toast and marks the
                                // dialog as not closable, so the user can correct the input.
                                if (title.length() == 0) {
                                    Toast.makeText(MessageListActivity.this, R.string.cant_empty_title, Toast.LENGTH_LONG).show();
                                    setDialogClosable(dialog, false);
                                    return;
                                }
                                if (content.length() == 0) {
                                    Toast.makeText(MessageListActivity.this, R.string.cant_empty_content, Toast.LENGTH_LONG).show();
                                    setDialogClosable(dialog, false);
                                    return;
                                }
                                // Starts as a single zero byte; if the charset is unsupported,
                                // this value is what gets stored.
                                byte[] contentBytes = new byte[]{0};
                                if (formatGroup.getCheckedRadioButtonId() == R.id.text) {
                                    // Line breaks are stored as CR LF; for example, "a\nb" is
                                    // encoded as "a\r\nb".
                                    content = content.replace("\n", "\r\n");
                                    try {
                                        contentBytes = content.getBytes(charset);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Hex commands get the localized hex label in parentheses
                                    // appended to their title, so a text command and a hex command
                                    // typed with the same title are stored under separate keys.
                                    title += " (" + getString(R.string.hex) + ")";
                                    contentBytes = EasyTCPActivity.hexToBytes(content);
                                    // A null result means the content did not parse as hex; the
                                    // error is shown and the dialog stays open.
                                    if(contentBytes == null) {
                                        EasyTCPActivity.showHexError(MessageListActivity.this);
                                        setDialogClosable(dialog, false);
                                        return;
                                    }
                                }

                                SharedPreferences pref = getSharedPreferences("BlueSPP_Commands", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // The title is the key, so saving a title that already exists
                                // replaces its bytes.
                                editor.putString(title, new String(Base64.encode(contentBytes, Base64.DEFAULT)));
                                editor.commit();

                                // The dialog is marked closable again before returning, so it
                                // closes after this click.
                                setDialogClosable(dialog, true);
                                loadCommands();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // This resets the flag in case an earlier OK click marked the
                                // dialog not closable, so Cancel can close it.
                                setDialogClosable(dialog, true);
                                dialog.cancel();
                            }
                        })
                        .create().show();

                return true;
            }
            case R.id.action_delete_message: {
                // INVALID_POSITION means nothing is checked; the action then does nothing but
                // still reports the event as handled.
                final int position = listView.getCheckedItemPosition();
                if(position != ListView.INVALID_POSITION) {
                    String title = adapter.getItem(position);
                    //noinspection ConstantConditions
                    new AlertDialog.Builder(MessageListActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.delete)
                            .setMessage(String.format(getString(R.string.delete_confirm_message), title))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // On confirmation, the title is read again at the stored
                                    // position and removed from both the adapter and the
                                    // preferences.
                                    String title = adapter.getItem(position);
                                    adapter.remove(title);
                                    SharedPreferences pref = getSharedPreferences("BlueSPP_Commands", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.remove(title);
                                    editor.commit();

                                    emptyView.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                                }})
                            .setNegativeButton(android.R.string.no, null).create().show();
                }
                return true;
            }
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    // Keeps the dialog open (or lets it close) by setting its private mShowing flag
    public static void setDialogClosable(DialogInterface alertDialog, boolean closable) {
        try {
            // mShowing is looked up on the direct superclass of the dialog's class, so the dialog
            // passed in must be a subclass whose parent declares that field. Any failure is
            // printed and ignored.
            Field field = alertDialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(alertDialog, closable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter from every key in BlueSPP_Commands. Titles appear in the map's key
     * iteration order, not sorted, and the empty view is shown when there are none.
     */
    public void loadCommands() {
        @SuppressWarnings("SpellCheckingInspection") SharedPreferences pref = getSharedPreferences("BlueSPP_Commands", MODE_PRIVATE);
        adapter.clear();
        for (String key : pref.getAll().keySet()) {
            adapter.add(key);
        }
        emptyView.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
    }
}
