/*
 * Runs a TCP terminal screen. onCreate checks the app's signing certificate, shows the device's
 * IPv4 address and builds four pager pages (chat, log, command buttons, toggle buttons), whose
 * listeners call back into sendText, sendCommandBytes and onToggleClick. Every outgoing byte array
 * passes through sendBytes. That method writes to the shared TcpConnection only while its state is
 * 3; otherwise it sends the user to the host list or the connect dialog. The connection reports
 * back through MessageHandler on the main thread, which updates titles, the chat list and the log,
 * and saves or restores per-host sessions in the recent_info preferences. applySettings copies
 * preferences into fields, and onStop posts an ongoing notification unless showNotification was
 * cleared for an in-app navigation.
 */
package com.gallalio.android.EasyTCP;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.widget.NonSwipeableViewPager;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the UI state and the single TcpConnection. The nested handler and the listener classes are
 * all given this activity, and they read and write its package-visible fields and methods.
 */
public class EasyTCPActivity extends BaseAppActivity {
	
	/**
	 * The pager pages, in a fixed order: 0 chat, 1 log, 2 command buttons, 3 toggle buttons.
	 * onContextItemSelected, the receive path and the DEFAULT_VIEW preference all rely on these
	 * indexes.
	 */
	List<View> pages;
	/**
	 * Tab titles from the tabs string array, matched to pages by position. The TabPagerAdapter is
	 * built from this activity.
	 */
	List<String> pageTitles;
	
	private ViewPager mViewPager;
	
	private ChatAdapter chatAdapter;
	/**
	 * The log page's text view. It collects every received chunk and is saved with the chat list
	 * as part of a session.
	 */
	private TextView logText;
	private ScrollView logScroll;
	private HexEditText chatInput, logInput;
	/**
	 * Each \n in a text-mode send is replaced with this line ending. It starts as CR+LF and is
	 * overwritten by applySettings from the EOL preference.
	 */
	private String eol = "\r\n";
	/**
	 * Set by the handshake message (what 4). Used in the connected subtitle, the status dialog and
	 * the disconnect prompt, and as the key under which chat sessions are saved and restored.
	 */
	private String remoteAddress = "", remotePort = "";

    View chatView, logView, commandView;
    private View toggleView;
	
	/**
	 * Encodes outgoing text and decodes incoming bytes. It is replaced from the Charset preference
	 * in applySettings.
	 */
	private String charset = "UTF-8";
	/**
	 * sendAsText and receiveAsText are the inverses of the sendHEX and recvHEX preferences. When
	 * showChatSummary is true, chat entries are added even while a page other than chat is
	 * showing.
	 */
	private boolean sendAsText = true, receiveAsText = true, showChatSummary = true;
	/**
	 * Set back to true in every onStart. It is cleared before this activity opens its own screens
	 * or finishes, so onStop posts the notification only when the user leaves for somewhere else.
	 */
	boolean showNotification = true;

    /**
     * One of two accepted SHA-1 digests of the signing certificate, held as ints from 0 to 255 so
     * they can be compared with masked digest bytes.
     */
    private final static int[] signatureDigestA = new int[]{0x87, 0x1a, 0x91, 0x38, 0x07, 0xa8, 0x66, 0xf5, 0xc7, 0xd7,
            0xd8, 0x4e, 0x38, 0x61, 0xdd, 0xcc, 0xae, 0xca, 0xfe, 0x8b};

    /**
     * The second accepted digest, in the same form. onCreate compares it first.
     */
    private final static int[] signatureDigestB = new int[]{0xde, 0x5d, 0xf6, 0xaf, 0x33, 0x3b, 0x40, 0xf7, 0x90, 0x27,
            0xf5, 0x05, 0x51, 0xba, 0x3e, 0x77, 0x23, 0x94, 0x4e, 0xb0,};

	/**
	 * The signature check runs first. The pages and their tag-backed buttons are built before the
	 * pager adapter is attached. The network check at the end either sets the subtitle or shows a
	 * dialog that ends the activity. The TcpConnection is not created here but in onStart.
	 */
	@SuppressLint("InflateParams") @SuppressWarnings("PointlessBitwiseExpression")
    @Override
	public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Verify the signing certificate against the known SHA-1 digests
        try {
            // Takes the first signing certificate, parses it as X.509 and hashes its encoded form
            // with SHA-1, which gives a 20-byte digest.
            final PackageManager pm = getPackageManager();
            final String packageName = getPackageName();
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            final ByteArrayInputStream bais = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Certificate cert = cf.generateCertificate(bais);

            final MessageDigest md = MessageDigest.getInstance("SHA1");
            final byte[] digest = md.digest(cert.getEncoded());

            // Only a digest of the expected length is compared. It must match every byte of either
            // B or A, and B is tried first. Each signed byte is masked with 0xFF, so a byte of -1
            // compares as 255 against the int tables.
            boolean sigCheckPass = false;
            if (digest.length == signatureDigestA.length) {
                sigCheckPass = true;
                for (int i = 0; i < digest.length; i++) {
                    if (signatureDigestB[i] != (digest[i] & 0xFF)) {
                        sigCheckPass = false;
                        break;
                    }
                }
                if (!sigCheckPass) {
                    sigCheckPass = true;
                    for (int i = 0; i < digest.length; i++) {
                        if (signatureDigestA[i] != (digest[i] & 0xFF)) {
                            sigCheckPass = false;
                            break;
                        }
                    }
                }
            }
            // On a mismatch, or on any exception while reading the certificate, the activity is
            // asked to finish.
            if (!sigCheckPass) {
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        setContentView(R.layout.main);

        // Setup the action bar for show local IPAddress
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        // First pass: the first non-loopback address whose text has no colon (so not IPv6
        // notation) becomes the action bar title. The title stays empty if none is found or the
        // enumeration throws.
        String ipv4 = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        final String ip = inetAddress.getHostAddress();
                        final boolean isIPv4 = ip.indexOf(':')<0;
                        if (isIPv4) {
                            ipv4 = ip;
                            break;
                        }
                    }
                }
                // The inner break only leaves the address loop; this test stops the interface loop
                // once an address has been found.
                if (!"".equals(ipv4)) {
                    break;
                }
            }
        } catch (SocketException ex) {}
        actionBar.setTitle(ipv4);

        final LayoutInflater inflater = getLayoutInflater();

        // Each page is inflated without a parent and handed to the pager through pages further
        // down.
        chatView = inflater.inflate(R.layout.chat_view, null);
        logView = inflater.inflate(R.layout.log_view, null);
        commandView = inflater.inflate(R.layout.command_view, null);
        toggleView = inflater.inflate(R.layout.toggle_view, null);

        chatInput = (HexEditText)chatView.findViewById(R.id.chatInput);
        final ImageButton chatSendButton = (ImageButton)chatView.findViewById(R.id.chatSend);
        // Like the other listeners built here, the send listener gets this activity and calls back
        // into it.
        chatSendButton.setOnClickListener(new ChatSendListener(this));

        final ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
        chatAdapter = new ChatAdapter(this, chatMessages);
        final ListView chatMsgList = (ListView)chatView.findViewById(R.id.chatList);
        chatMsgList.setDivider(null);
        chatMsgList.setAdapter(chatAdapter);

        // A context menu on a chat row yields an AdapterContextMenuInfo position, which
        // onContextItemSelected reads while page 0 is showing.
        registerForContextMenu(chatMsgList);
        chatMsgList.setOnCreateContextMenuListener(new ChatContextMenuListener(this));
        
        logScroll = (ScrollView)logView.findViewById(R.id.logScroll);
        logInput = (HexEditText)logView.findViewById(R.id.logInput);
        logText = (TextView)logView.findViewById(R.id.logText);

        // The log's context menu is served by the page-1 branch of onContextItemSelected, which
        // acts on the whole log text.
        registerForContextMenu(logText);
        logText.setOnCreateContextMenuListener(new LogContextMenuListener(this));

        final ImageButton logSendButton = (ImageButton)logView.findViewById(R.id.logSend);
        logSendButton.setOnClickListener(new LogSendListener(this));

        final ToggleButton button1 = (ToggleButton) toggleView.findViewById(R.id.button1);
        final ToggleButton button2 = (ToggleButton) toggleView.findViewById(R.id.button2);
        final ToggleButton button3 = (ToggleButton) toggleView.findViewById(R.id.button3);
        final ToggleButton button4 = (ToggleButton) toggleView.findViewById(R.id.button4);
        final ToggleButton button5 = (ToggleButton) toggleView.findViewById(R.id.button5);
        final ToggleButton button6 = (ToggleButton) toggleView.findViewById(R.id.button6);
        final ToggleButton button7 = (ToggleButton) toggleView.findViewById(R.id.button7);
        final ToggleButton button8 = (ToggleButton) toggleView.findViewById(R.id.button8);
        final ToggleButton button9 = (ToggleButton) toggleView.findViewById(R.id.button9);
        final ToggleButton button10 = (ToggleButton) toggleView.findViewById(R.id.button10);
        final ToggleButton button11 = (ToggleButton) toggleView.findViewById(R.id.button11);
        final ToggleButton button12 = (ToggleButton) toggleView.findViewById(R.id.button12);

        // All twelve toggle buttons are handled the same way, so they are collected and set up in
        // one loop.
        final ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>();
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        buttons.add(button4);
        buttons.add(button5);
        buttons.add(button6);
        buttons.add(button7);
        buttons.add(button8);
        buttons.add(button9);
        buttons.add(button10);
        buttons.add(button11);
        buttons.add(button12);

        // Each toggle button gets a KeyboardButtonStore, keyed by its view id, as its tag. Slot 1
        // gives the off label and slot 0 the on label, and the button starts with its off text.
        // showToggleEditDialog and onToggleClick read the same tag back.
        for (ToggleButton button : buttons) {
            final KeyboardButtonStore store = new KeyboardButtonStore(this, button.getId());
            button.setTag(store);
            final String status = store.getStatus(1);
            button.setText(status);
            button.setTextOff(status);
            button.setTextOn(store.getStatus(0));
            button.setOnLongClickListener(new ItemLongClickListener(this));
            button.setOnClickListener(new ToggleClickListener(this));
        }

        // The command page reuses the ids button1 to button12. The lookups don't clash because
        // each findViewById runs on its own inflated page.
        final ArrayList<Button> commandButtons = new ArrayList<Button>();
        commandButtons.add((Button)commandView.findViewById(R.id.button1));
        commandButtons.add((Button)commandView.findViewById(R.id.button2));
        commandButtons.add((Button)commandView.findViewById(R.id.button3));
        commandButtons.add((Button)commandView.findViewById(R.id.button4));
        commandButtons.add((Button)commandView.findViewById(R.id.button5));
        commandButtons.add((Button)commandView.findViewById(R.id.button6));
        commandButtons.add((Button)commandView.findViewById(R.id.button7));
        commandButtons.add((Button)commandView.findViewById(R.id.button8));
        commandButtons.add((Button)commandView.findViewById(R.id.button9));
        commandButtons.add((Button)commandView.findViewById(R.id.button10));
        commandButtons.add((Button)commandView.findViewById(R.id.button11));
        commandButtons.add((Button)commandView.findViewById(R.id.button12));

        // A CommandTag keyed by the view id becomes the tag read by showCommandEditDialog and
        // sendCommandBytes, and its stored label becomes the button text.
        for (Button button : commandButtons) {
            final CommandTag tag = new CommandTag(this, button.getId());
            button.setTag(tag);
            button.setText(tag.getLabel());
            button.setOnTouchListener(new CommandTouchListener(this));
        }
        
        // The order added here defines the page indexes used throughout the class: chat 0, log 1,
        // commands 2, toggles 3.
        pages = new ArrayList<View>();
		pages.add(chatView);
		pages.add(logView);
        pages.add(commandView);
        pages.add(toggleView);
        this.pageTitles = Arrays.asList(getResources().getStringArray(R.array.tabs));
        final TabPagerAdapter pagerAdapter = new TabPagerAdapter(this);
        mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        final PagerTabStrip pagerTabStrip = (PagerTabStrip)findViewById(R.id.pagerTabStrip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pagetab_color)); 
        pagerTabStrip.setVisibility(View.VISIBLE);
        // isDecor makes the ViewPager lay out the tab strip as decoration instead of as page
        // content.
        final ViewPager.LayoutParams layoutParams = (ViewPager.LayoutParams)pagerTabStrip.getLayoutParams();
        layoutParams.isDecor = true;
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.addOnPageChangeListener(new PageChangeKeyboardHider(this));
        // DEFAULT_VIEW holds a page index as a string. For example, "1" opens on the log page.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String defaultView = preferences.getString("DEFAULT_VIEW", "0");
        mViewPager.setCurrentItem(Integer.parseInt(defaultView));

        // permitAll lifts the main thread's StrictMode policy, so network or disk calls made on
        // the UI thread are not flagged or rejected.
        final StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        // createAdView may return null; the ad frame is filled only when a view comes back.
        final View adView = createAdView();
        if (null != adView) {
            final FrameLayout adLayout = (FrameLayout) findViewById(R.id.adView);
            adLayout.addView(adView);
        }

		// The app carries on only if Wi-Fi, mobile or Ethernet is connected or connecting.
		// getNetworkInfo returns null for a network type the device lacks, so each result is
		// null-checked.
		final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		final NetworkInfo ethInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		
		if((wifiInfo != null && (wifiInfo.getState() == NetworkInfo.State.CONNECTED || wifiInfo.getState() == NetworkInfo.State.CONNECTING)) || 
			(mobInfo != null && (mobInfo.getState() == NetworkInfo.State.CONNECTED || mobInfo.getState() == NetworkInfo.State.CONNECTING)) ||
			(ethInfo != null && (ethInfo.getState() == NetworkInfo.State.CONNECTED || ethInfo.getState() == NetworkInfo.State.CONNECTING))
				) {
            // Show the local IPv4 address
            final ActionBar ab = getSupportActionBar();
            // Second pass for the subtitle, accepting only addresses that InetAddressUtils sees as
            // IPv4. ipAddr stays null if none is found, and setting a null subtitle clears it.
            String ipAddr = null;
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    final NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        final InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            final String ipv4Addr = inetAddress.getHostAddress();
                            final boolean isIPv4 = InetAddressUtils.isIPv4Address(ipv4Addr);
                            if (isIPv4) {
                                ipAddr = ipv4Addr;
                                break;
                            }
                        }
                    }
                    if (null != ipAddr) {
                        break;
                    }
                }
            } catch (SocketException ex) {}
            ab.setSubtitle(ipAddr);
		} else {
			// With no usable network, a non-cancelable alert appears; its single button finishes
			// the activity.
			new AlertDialog.Builder(this)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setTitle(R.string.network_error)
		    .setMessage(R.string.network_error_message)
		    .setCancelable(false)
		    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            finish();
		        }
		    })
		    .create().show();	
		}

        onCreateCompleted();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
        // The first item of options_menu is always shown as an action in the bar, whatever its XML
        // says.
        final MenuItem item = menu.getItem(0);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * invalidateOptionsMenu calls in the handler re-run this on each state change. The connect
	 * item switches between connect and disconnect, and the status item is enabled only in state
	 * 3.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        boolean hasSocket = false;
		if(connection != null) {
			final MenuItem item = menu.findItem(R.id.menu_connect);
			// state 3: connected
			item.setTitle(connection.getState() == 3 ? R.string.menu_item_disconnect : R.string.connect);

            if(connection.getState() == 3) {
                hasSocket = true;
            }
		} else {
            final MenuItem item = menu.findItem(R.id.menu_connect);
            item.setTitle(R.string.connect);
        }
		final MenuItem item = menu.findItem(R.id.menu_connind);
        // findItem returns null if the inflated menu has no such item, so the item is guarded
        // before it is enabled.
        if (null != item) {
            item.setEnabled(hasSocket);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Created once in the first onStart and stopped in onDestroy. It is null before that, which
	 * onPrepareOptionsMenu checks for.
	 */
	TcpConnection connection = null;
	/**
	 * The Handler is built while the activity is constructed, on the main thread, so messages
	 * posted by the connection are handled there and may touch views.
	 */
	private final Handler handler = new MessageHandler(this);
	
	/**
	 * Static, holding only a weak reference, so a queued message does not keep a finished activity
	 * reachable. The progress dialog lives here so that the state-2 branch can create it and
	 * states 0, 1 and 3 can dismiss it.
	 */
	static class MessageHandler extends Handler {
		WeakReference<EasyTCPActivity> activityRef;
		private ProgressDialog progressDialog = null;

		MessageHandler(EasyTCPActivity activity) {
			activityRef = new WeakReference<EasyTCPActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final EasyTCPActivity activity = activityRef.get();
			// For what 1, msg.arg1 is the new state. For what 2, it is the count of valid bytes.
			// For what 2 and 3, obj is the byte array. For what 4 and 7, the values come in the
			// message's Bundle.
			switch(msg.what) {
			case 1: {
				// connection state changed
				switch(msg.arg1) {
				case 0:
					// The session is saved under the current remoteAddress before the title
					// changes. State 0 then falls through on purpose, so it also runs the
					// listen-port subtitle, invalidateOptionsMenu() and dialog dismissal.
					activity.saveSession(activity.remoteAddress);
					activity.getSupportActionBar().setTitle(R.string.not_connected);
					// fall through
				case 1:
					// The subtitle shows the listening port only when incoming connections are
					// accepted; otherwise the previous subtitle stays.
					if(activity.shouldAcceptIncoming()) {
						activity.getSupportActionBar().setSubtitle(activity.getString(R.string.listen_port) + activity.connection.getPort());
					}
				
					activity.invalidateOptionsMenu();
					
					// Closes the dialog opened by state 2 and drops the reference, so a later
					// dismissal finds null.
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;

				case 2:
					// The dialog can't be dismissed by the user; its Cancel button calls
					// cancelConnecting. A later state 0, 1 or 3 dismisses it.
					progressDialog = new ProgressDialog(activity);
					progressDialog.setTitle(R.string.app_name);
					progressDialog.setMessage(activity.getString(R.string.Connecting));
					progressDialog.setCancelable(false);
					progressDialog.setButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.connection.cancelConnecting();
						}

					});
					progressDialog.show();
					
					activity.getSupportActionBar().setTitle(R.string.Connecting);
					
					activity.invalidateOptionsMenu();
					
					break;
				case 3:
					activity.getSupportActionBar().setTitle(R.string.connected);
					activity.getSupportActionBar().setSubtitle(activity.remoteAddress + ":" + activity.remotePort);
					activity.invalidateOptionsMenu();
					// Reloads the session saved under this address in state 0. This replaces the
					// chat list and, if a session exists, the log text.
					activity.restoreSession(activity.remoteAddress);
					if(progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				}
				
				break;
			}
			case 2: {
				// data received
				final byte[] rMessage = (byte[])msg.obj;
				String rs = "";
				String sender = activity.remoteAddress;
				
				if(activity.receiveAsText) {
					try {
						rs = new String(rMessage, 0, msg.arg1, activity.charset);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else {
					rs = EasyTCPActivity.bytesToHex(rMessage, msg.arg1);
					sender = sender + " " + activity.getString(R.string.hex_mode);
				}

                // The log always receives the data. The chat list receives it only when the
                // summary option is on or the chat page (index 0) is showing.
                if(activity.showChatSummary || activity.mViewPager.getCurrentItem() == 0) {
                    activity.chatAdapter.add(new ChatMessage(sender, rs));
                }
				activity.logText.append(rs);
				// The scroll is posted so it runs after the appended text has been laid out;
				// scrolling straight away would stop short of the new bottom.
				activity.logScroll.post(new Runnable() {
					public void run() {
						activity.logScroll.fullScroll(View.FOCUS_DOWN);
					}
				});
				
				break;
			}
			case 3: {
				// data sent
				final byte[] wMessage = (byte[])msg.obj;
				String ds = "";
				
				// Sent bytes are shown with the send-side setting. The whole array is used because
				// no length comes with this message.
				if(activity.sendAsText) {
					try {
						ds = new String(wMessage, activity.charset);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else {
					ds = EasyTCPActivity.bytesToHex(wMessage, wMessage.length);
				}

                // With the summary off and another page showing, the sent message is dropped. This
                // handler never appends sent data to the log.
                if(!activity.showChatSummary && activity.mViewPager.getCurrentItem() != 0) {
                    break;
                }
				// Local messages carry the fixed sender "_me_", which is also what saveSession
				// stores for them.
				activity.chatAdapter.add(new ChatMessage("_me_", ds));
				
				break;
			}
			case 4: {
				// handshake with the remote side
				activity.remoteAddress = msg.getData().getString("remote_addr");
				activity.remotePort	= msg.getData().getString("remote_port");
				Toast.makeText(activity, activity.getString(R.string.connected_to) + activity.remoteAddress, Toast.LENGTH_SHORT).show();
				// Only messages flagged is_initiative store _lastHost and _lastHostPort, which
				// onStart reads for autoConnect. Handshakes without the flag leave the remembered
				// host as it was.
				final boolean isInitiative = msg.getData().getBoolean("is_initiative", false);
				if(isInitiative) {
		            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                    final SharedPreferences.Editor editor = settings.edit();
                    editor.putString("_lastHost", activity.remoteAddress);
                    editor.putInt("_lastHostPort", Integer.parseInt(activity.remotePort));
                    editor.commit();
				}
								
				break;
			}
			case 5:
				// Resets the title and menu but, unlike state 0, does not save the session.
				activity.onConnectionClosed();
				Toast.makeText(activity, R.string.disconnected, Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(activity, R.string.cannot_connect_remote_server, Toast.LENGTH_SHORT).show();
				break;
			case 7: {
				final Bundle bundle = msg.getData(); 
				Toast.makeText(activity, bundle.getString("toast"), Toast.LENGTH_SHORT).show();
				
				break;
			}
			}
		}
	}

	/**
	 * Expects the JSON written by saveSession: [messagesArray, logText]. The chat list is cleared
	 * first. When no session exists, the default "" fails to parse, the exception is caught, and
	 * the chat stays empty while the log keeps its current text.
	 */
	private void restoreSession(String key) {
		final SharedPreferences prefs = getSharedPreferences("recent_info", MODE_PRIVATE);
		try {
			chatAdapter.clear();
			final JSONArray objArray = new JSONArray(prefs.getString(key, ""));
			final JSONArray messages = objArray.getJSONArray(0);
			for(int i = 0; i < messages.length(); i++) {
				final JSONObject object = messages.getJSONObject(i);
				chatAdapter.add(new ChatMessage(object.getString("msg_chat_sender"), object.getString("msg_chat_message")));
			}
			logText.setText(objArray.getString(1));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Writes [messagesArray, logText] as one JSON string under the peer's address in recent_info,
	 * replacing any earlier session for that address. For example, two messages give
	 * [[{...},{...}],"log"]. commit writes synchronously.
	 */
	private void saveSession(String key) {
		final SharedPreferences.Editor editor = getSharedPreferences("recent_info", MODE_PRIVATE).edit();
		try {
			final JSONArray messages = new JSONArray();
			for(int i = 0; i < chatAdapter.getCount(); i++) {
				final ChatMessage message = chatAdapter.getItem(i);
				if(message == null) {
					continue;
				}
				final JSONObject object = new JSONObject();
				object.put("msg_chat_sender", message.getSender());
				object.put("msg_chat_message", message.getText());
				messages.put(i, object);
			}
			final JSONArray objArray = new JSONArray();
			objArray.put(0, messages);
			objArray.put(1, logText.getText().toString());
			editor.putString(key, objArray.toString());
			editor.commit();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * showNotification is re-armed on every start. The connection is built only on the first
	 * start, and applySettings runs after that so its port and auto-accept branch applies.
	 * autoConnect then dials the remembered host, but only if both a host and a nonzero port were
	 * saved.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		showNotification = true;
		
		if(connection == null) {
			connection = new TcpConnection(handler);
			applySettings();
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            if (settings.getBoolean("autoConnect", false)) {
                final String lastHost = settings.getString("_lastHost", null);
                final int lastHostPort = settings.getInt("_lastHostPort", 0);
                if (null != lastHost && 0 != lastHostPort) {
                    connection.connect(lastHost, lastHostPort);
                }
            }
		}
	}

    @SuppressWarnings("deprecation")
	public void showForegroundNotification() {
		try {
            final NotificationManager nfm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(this, EasyTCPActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            // From Android O on, a notification needs a channel. It is created, at low importance
            // with lights and vibration off, under the same id the builder uses below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String id = "bluespp_default_id";
                final String name = getString(R.string.app_name);
                final NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bluespp_default_id");
            builder.setAutoCancel(true);
            builder.setContentTitle(getString(R.string.app_name));
            // The notification text repeats the current action bar title, for example the
            // connected or not-connected string.
            builder.setContentText(getSupportActionBar().getTitle());
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            final Notification n = builder.build();
            // The ongoing and no-clear flags are also ORed into the built notification's flags.
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.flags |= Notification.FLAG_NO_CLEAR;
			nfm.notify(1338, n);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 for a null message and -1 when the connection is not in state 3. In that case the
	 * user is sent to the connect dialog if no hosts are saved, or to HostListActivity otherwise.
	 * When connected, it returns whatever connection.write returns.
	 */
	private int sendBytes(byte[] message) {
		if(message == null) {
			return 0;
		}
		
		// state 3: connected
		if(connection.getState() != 3) {
			Toast.makeText(EasyTCPActivity.this, R.string.prompt_connect, Toast.LENGTH_SHORT).show();
			if(HostListActivity.isHostListEmpty(EasyTCPActivity.this)) {
				showConnectDialog();
			} else {
				// Cleared so that leaving for the host list does not post the notification in
				// onStop.
				showNotification = false;
				startActivityForResult(new Intent(EasyTCPActivity.this, HostListActivity.class), REQUEST_CONNECT);
			}
			return -1;
		}
				
		return connection.write(message);		
	}

    /**
     * Writes each of the first length bytes as "0x" plus two lowercase hex digits and a space.
     * Negative bytes print unsigned, so {0x41, -1} gives "0x41 0xff ".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        final StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; i++) {
            sb.append(String.format("%1$#04x ", bytes[i]));
        }
        return sb.toString();
    }

    /**
     * Splits on single spaces and parses each token as hex, returning null if any token is longer
     * than two characters or fails to parse. "41 0A" gives {0x41, 0x0A}. "0x41", "", and text with
     * a leading or double space all give null. A trailing space is dropped by split.
     */
    public static byte[] hexToBytes(String hex) {
        try {
            final String[] arr = hex.split(" ");
            final byte[] buf = new byte[arr.length];
            int i = 0;
            for(String ds : arr)
            {
                if(ds.length() > 2) {
                    return null;
                }
                buf[i++] =  (byte)Integer.parseInt(ds, 16);
            }
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * The shared alert shown whenever hexToBytes rejects user input.
	 */
	public static void showHexError(Context context) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.hex_error)
                .setMessage(R.string.hex_format_error_msg)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
	}
	
	@SuppressLint("InflateParams")
	void showToggleEditDialog(View v) {
        final KeyboardButtonStore store = (KeyboardButtonStore)v.getTag();
        if(store == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View toggleDialogView = inflater.inflate(R.layout.toggle_dialog, null);
        final EditText text1 = (EditText)toggleDialogView.findViewById(R.id.toggle_text1);
        final RadioGroup format1 = (RadioGroup)toggleDialogView.findViewById(R.id.toggle_format_group1);
        final HexEditText data1 = (HexEditText)toggleDialogView.findViewById(R.id.toggle_data1);
        final EditText text2 = (EditText)toggleDialogView.findViewById(R.id.toggle_text2);
        final RadioGroup format2 = (RadioGroup)toggleDialogView.findViewById(R.id.toggle_format_group2);
        final HexEditText data2 = (HexEditText)toggleDialogView.findViewById(R.id.toggle_data2);

        text1.setText(store.getStatus(1));
        text2.setText(store.getStatus(0));

        RadioGroup.OnCheckedChangeListener l1 = new RadioGroup.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
        		data1.setHexMode(checkedId == R.id.toggle_hex_mode1);
        	}
        };
        
        RadioGroup.OnCheckedChangeListener l2 = new RadioGroup.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
        		data2.setHexMode(checkedId == R.id.toggle_hex_mode2);
        	}
        };
        // The listeners are attached before the check calls below, so each data field is switched
        // to the stored hex or text mode before its stored text is put in.
        format1.setOnCheckedChangeListener(l1);
        format2.setOnCheckedChangeListener(l2);

        format1.check(store.isHex(1) ? R.id.toggle_hex_mode1 : R.id.toggle_text_mode1);
        format2.check(store.isHex(0) ? R.id.toggle_hex_mode2 : R.id.toggle_text_mode2);

        data1.setText(store.getText(1));
        data2.setText(store.getText(0));

        new AlertDialog.Builder(this)
        .setTitle(R.string.edit)
        .setView(toggleDialogView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String label1 = text1.getText().toString();
                final String label2 = text2.getText().toString();
                String str1 = data1.getText().toString();
                String str2 = data2.getText().toString();

                // Both payloads are required; an empty field shows a toast and keeps the dialog
                // from closing.
                if(str1.length() == 0 || str2.length() == 0) {
                    Toast.makeText(EasyTCPActivity.this, R.string.err_no_message, Toast.LENGTH_LONG).show();
                    MessageListActivity.setDialogClosable(dialog, false);
                    return;
                }

                // {0} is only a starting value. If the charset is unsupported, that single zero
                // byte is what gets stored.
                byte[] message1 = {0};

                if(format1.getCheckedRadioButtonId() == R.id.toggle_text_mode1) {
                    // In text mode each \n becomes the configured line ending. The converted
                    // string is also what putText keeps, so the dialog reopens showing it.
                    str1 = str1.replace("\n", eol);
                    try {
                    	message1 = str1.getBytes(charset);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    message1 = EasyTCPActivity.hexToBytes(str1);
                    if(message1 == null) {
                        EasyTCPActivity.showHexError(EasyTCPActivity.this);
                        MessageListActivity.setDialogClosable(dialog, false);
                        return;
                    }
                }
                byte[] message2 = {0};

                if(format2.getCheckedRadioButtonId() == R.id.toggle_text_mode2) {
                    str2 = str2.replace("\n", eol);
                    try {
                    	message2 = str2.getBytes(charset);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    message2 = EasyTCPActivity.hexToBytes(str2);
                    if(message2 == null) {
                        EasyTCPActivity.showHexError(EasyTCPActivity.this);
                        MessageListActivity.setDialogClosable(dialog, false);
                        return;
                    }
                }

                // Flags, texts, labels and encoded payloads are all set on the store before one
                // save() persists them.
                store.putIsHex(1, (format1.getCheckedRadioButtonId() == R.id.toggle_hex_mode1));
                store.putIsHex(0, (format2.getCheckedRadioButtonId() == R.id.toggle_hex_mode2));

                store.putText(1, str1);
                store.putText(0, str2);

                store.putStatus(1, label1);
                store.putStatus(0, label2);
                
                store.putData(1, message1);
                store.putData(0, message2);

                store.save();

                // The on and off texts change only for non-empty labels, but the visible text is
                // set from the label that matches the current checked state, even when that label
                // is empty.
                final ToggleButton button = (ToggleButton)v;
                if(!TextUtils.isEmpty(label1)) {
                    button.setTextOff(label1);
                }
                if(!TextUtils.isEmpty(label2)) {
                    button.setTextOn(label2);
                }
                final boolean checked = button.isChecked(); 
                if(checked) {
                	button.setText(label2);
                } else {
                	button.setText(label1);
                }
                MessageListActivity.setDialogClosable(dialog, true);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	MessageListActivity.setDialogClosable(dialog, true);
                dialog.cancel();
            }
        })
        .create().show();
	}
	
	/**
	 * which picks one of the tag's two stored payloads, 0 or 1. Returns true only when sendBytes
	 * reports more than zero bytes, so a missing tag, an empty or null payload, or a disconnected
	 * state all give false.
	 */
	boolean sendCommandBytes(View v, int which) {
        final CommandTag tag = (CommandTag)v.getTag();
        if(tag == null) {
            return false;
        }

        final byte[] data = tag.getData(which);
        if(data != null && data.length > 0) {
            if(sendBytes(data) > 0) {
                return true;
            }
        }
        return false;
	}
	
	@SuppressLint("InflateParams")
	void showCommandEditDialog(View v) {
        final CommandTag tag = (CommandTag) v.getTag();
        if(tag == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(this);
        final View commandDialogView = inflater.inflate(R.layout.command_dialog, null);
        final EditText text1 = (EditText)commandDialogView.findViewById(R.id.command_text);
        final RadioGroup format1 = (RadioGroup)commandDialogView.findViewById(R.id.command_format_group1);
        final HexEditText data1 = (HexEditText)commandDialogView.findViewById(R.id.command_data1);
        final RadioGroup format2 = (RadioGroup)commandDialogView.findViewById(R.id.command_format_group2);
        final HexEditText data2 = (HexEditText)commandDialogView.findViewById(R.id.command_data2);

        text1.setText(tag.getLabel());
        
        RadioGroup.OnCheckedChangeListener l1 = new RadioGroup.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
        		data1.setHexMode(checkedId == R.id.command_hex_mode1);
        	}
        };
        
        RadioGroup.OnCheckedChangeListener l2 = new RadioGroup.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(RadioGroup group, int checkedId) {
        		data2.setHexMode(checkedId == R.id.command_hex_mode2);
        	}
        };
        format1.setOnCheckedChangeListener(l1);
        format2.setOnCheckedChangeListener(l2);
        
        format1.check(tag.isHex(0) ? R.id.command_hex_mode1 : R.id.command_text_mode1);
        format2.check(tag.isHex(1) ? R.id.command_hex_mode2 : R.id.command_text_mode2);

        data1.setText(tag.getText(0));
        data2.setText(tag.getText(1));
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.edit)
        .setView(commandDialogView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String label = text1.getText().toString();
                String str1 = data1.getText().toString();
                String str2 = data2.getText().toString();
                // As in the toggle dialog, {0} survives only when the charset is unsupported.
                byte[] message1 = {0};

                if(format1.getCheckedRadioButtonId() == R.id.command_text_mode1) {
                    str1 = str1.replace("\n", eol);
                    try {
                        message1 = str1.getBytes(charset);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    message1 = EasyTCPActivity.hexToBytes(str1);
                    if(message1 == null) {
                        EasyTCPActivity.showHexError(EasyTCPActivity.this);
                        MessageListActivity.setDialogClosable(dialog, false);
                        return;
                    }
                }
                byte[] message2 = {0};

                if(format2.getCheckedRadioButtonId() == R.id.command_text_mode2) {
                    str2 = str2.replace("\n", eol);
                    try {
                        message2 = str2.getBytes(charset);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    message2 = EasyTCPActivity.hexToBytes(str2);
                    if(message2 == null) {
                        EasyTCPActivity.showHexError(EasyTCPActivity.this);
                        MessageListActivity.setDialogClosable(dialog, false);
                        return;
                    }
                }

                // All of the tag's fields are set before one save() persists them.
                tag.putIsHex(1, (format2.getCheckedRadioButtonId() == R.id.command_hex_mode2));
                tag.putIsHex(0, (format1.getCheckedRadioButtonId() == R.id.command_hex_mode1));
                
                tag.putText(1, str2);
                tag.putText(0, str1);

                tag.setLabel(label);
                tag.putData(1, message2);
                tag.putData(0, message1);

                tag.save();

                // An empty label is still stored, but the button keeps its old text until a
                // non-empty label is entered.
                final Button b = (Button)v;
                if(!TextUtils.isEmpty(label)) {
                	b.setText(label);
                }
                MessageListActivity.setDialogClosable(dialog, true);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	MessageListActivity.setDialogClosable(dialog, true);
                dialog.cancel();
            }
        })
        .create().show();
	}

    /**
     * An empty message opens the saved-commands dialog instead of sending. In text mode, "hi\n"
     * with CR+LF becomes the bytes h, i, \r, \n. In hex mode newlines are not converted, and input
     * that fails to parse shows the hex error and sends nothing.
     */
    void sendText(String message) {
        if(message.length() > 0){
            byte[] send = {0};

            if(sendAsText) {
                try {
                    send = message.replace("\n", eol).getBytes(charset);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            } else {
                send = EasyTCPActivity.hexToBytes(message);
                if(send == null) {
                    EasyTCPActivity.showHexError(this);
                    return;
                }
            }
            sendBytes(send);
        } else {
            showCommandsDialog();
        }
    }

	/**
	 * A checked button sends slot 0 (on) and an unchecked one sends slot 1 (off). If the payload
	 * is missing or empty, or sendBytes does not report more than zero bytes, the checked state is
	 * flipped back. Returns true only when something was written.
	 */
	final boolean onToggleClick(View v) {
        final KeyboardButtonStore store = (KeyboardButtonStore) v.getTag();
        if(store == null) {
            return false;
        }

        final ToggleButton tb = (ToggleButton)v;

        if(tb.isChecked()) {
            final byte[] data = store.getData(0);
            if(data != null && data.length > 0 && sendBytes(data) > 0) {
                return true;
            }
            tb.setChecked(false);
        } else {
            final byte[] data = store.getData(1);
            if(data != null && data.length > 0 && sendBytes(data) > 0) {
                return true;
            }
            tb.setChecked(true);
        }
        return false;
    }
    
    /**
     * Request codes that onActivityResult matches against: host selection and the settings screen.
     */
    static final int REQUEST_CONNECT = 1;
    static final int REQUEST_PREFERENCE = 2;

	@Override
	public void finish() {
		showNotification = false; 
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
        case REQUEST_CONNECT:
            if(resultCode == Activity.RESULT_OK) {
                final Bundle extra = data.getExtras();
                final String host = extra.getString("address");
                final int port = extra.getInt("port");
                connection.connect(host, port);
            } else if(resultCode == Activity.RESULT_FIRST_USER) {
                // manual host entry requested
                showConnectDialog();
            }
        	break;
        case REQUEST_PREFERENCE:
        	applySettings();
        	break;
		}
	}

    @Override
	public void onBackPressed() {
        new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setMessage(R.string.exit_message)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        })
        .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final FrameLayout adLayout = (FrameLayout) findViewById(R.id.adView);
        if (null != adLayout) {
            adLayout.removeAllViews();
            final View adView = createAdView();
            if (null != adView) {
                adLayout.addView(adView);
            }
        }
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        // Page 0 acts on the chat row that was pressed; page 1 acts on the whole log text. Other
        // pages, or unmatched items, fall through to the superclass.
        if(mViewPager.getCurrentItem() == 0) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            final String message = chatAdapter.getItem(info.position).getText();
            switch (item.getItemId()) {
                case R.id.chat_copy_text:
                    final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(message);
                    return true;
                case R.id.chat_resend:
                    // The row's text goes back through sendText and is re-encoded with the current
                    // settings, so in hex-send mode it has to parse with hexToBytes.
                    sendText(message);
                    return true;
                case R.id.chat_share:
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(sendIntent, null));
                    return true;
            }
        } else if(mViewPager.getCurrentItem() == 1) {
            switch (item.getItemId()) {
                case R.id.chat_copy_text:
                    final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(logText.getText());
                    return true;
                case R.id.chat_share:
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, logText.getText().toString());
                    startActivity(Intent.createChooser(sendIntent, null));
                    return true;
            }
        }
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		// Stops the connection's work and removes any notification that is still showing.
		super.onDestroy();
		if(connection != null) {
			connection.stopAll();
		}
		cancelNotification();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // This item is enabled only while the connection is in state 3, so connection is
            // non-null here. The dialog shows the peer address and port and the connection's sent
            // and received byte counters.
            case R.id.menu_connind:
                {
                    final View connIndView = LayoutInflater.from(this).inflate(R.layout.connind_dialog, null);

                    final TextView ipView = (TextView)connIndView.findViewById(R.id.connind_ip);
                    final TextView portView = (TextView)connIndView.findViewById(R.id.connind_port);
                    final TextView sentView = (TextView)connIndView.findViewById(R.id.connind_sent);
                    final TextView receivedView = (TextView)connIndView.findViewById(R.id.connind_received);

                    ipView.setText(remoteAddress);
                    portView.setText(remotePort);
                    sentView.setText(Integer.toString(connection.getBytesSent()));
                    receivedView.setText(Integer.toString(connection.getBytesReceived()));

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.status)
                            .setView(connIndView)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
                return true;
            // After confirmation, both the log and the chat list are cleared. Sessions already
            // saved in recent_info are left as they are.
            case R.id.menu_clear_log:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.clear_log)
                        .setMessage(R.string.clear_log_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                logText.setText("");
                                chatAdapter.clear();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                return true;
            // Shares the chat as plain text, one ChatMessage.toString() per line, skipping null
            // entries.
            case R.id.menu_save:
                final StringBuilder saveText = new StringBuilder();
                for(int i = 0; i < chatAdapter.getCount(); i++) {
                    final ChatMessage chatMessage = chatAdapter.getItem(i);
                    if(chatMessage == null) {
                        continue;
                    }
                    saveText.append(chatMessage.toString()).append('\n');
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, saveText.toString());
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(sendIntent, item.getTitle()));
                return true;
            case R.id.menu_manage_commands:
                showCommandsDialog();
                return true;
            // When connected, confirming disconnects and resets the title and menu straight away.
            // Otherwise the user goes to manual entry if no hosts are saved, or to the host list.
            case R.id.menu_connect:
                // state 3: connected
                if(connection != null && connection.getState() == 3) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.menu_item_disconnect)
                            .setMessage(String.format(getString(R.string.disconnect_prompt), remoteAddress))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    connection.disconnect();
                                    EasyTCPActivity.this.onConnectionClosed();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).create().show();

                } else {
                    if(HostListActivity.isHostListEmpty(this)) {
                        showConnectDialog();
                    } else {
                        showNotification = false;
                        startActivityForResult(new Intent(this, HostListActivity.class), REQUEST_CONNECT);
                    }
                }
                return true;
            case R.id.menu_settings:
                // Like the host list and the about screen, settings are opened with the
                // notification flag cleared, so leaving for them posts nothing in onStop.
                showNotification = false;
                startActivityForResult(new Intent(this, Preferences.class), REQUEST_PREFERENCE);
                return true;
            case R.id.menu_about:
                showNotification = false;
                AboutActivity.launch(this, R.string.app_name, R.mipmap.ic_launcher);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();	
	}
	
	@Override
	public synchronized void onResume() {
		// Coming back to the foreground removes any notification posted in onStop.
		super.onResume();
		cancelNotification();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	    if(showNotification) {
	    	showForegroundNotification();
	    }
	}
	
	/**
	 * Reads all send, receive and display preferences into fields. An EOL value other than CR+LF,
	 * CR or LF leaves the current line ending in place. Both input fields follow the send mode,
	 * and the listening port (default "1234") and auto-accept are pushed to the connection once it
	 * exists.
	 */
	public void applySettings() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final String eol = settings.getString("EOL", "CR+LF");
		if(eol.equals("CR+LF")) {
			this.eol = "\r\n";
		} else if(eol.equals("CR")) {
			this.eol = "\r";
		} else if(eol.equals("LF")) {
			this.eol = "\n";
		}
		
		charset = settings.getString("Charset", "UTF-8");
			
		sendAsText = !settings.getBoolean("sendHEX", false);
				
		receiveAsText = !settings.getBoolean("recvHEX", false);
		
		showChatSummary = settings.getBoolean("always_display_chat_msg_summary", true);
		
		logInput.setHexMode(!sendAsText);
		chatInput.setHexMode(!sendAsText);
		if(connection != null) {
			connection.setPort(Integer.parseInt(settings.getString("listenPort", "1234")));
			connection.setAutoAccept(shouldAcceptIncoming());
		}
	}
	
	public void cancelNotification() {
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(1338);
	}
	
	/**
	 * Read fresh from preferences on each call; defaults to true.
	 */
	public boolean shouldAcceptIncoming() {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getBoolean("accessIncome", true);
	}
	
	/**
	 * BlueSPP_Commands maps command names to Base64-encoded payloads, and each name becomes one
	 * list entry. With no commands, the dialog instead offers to open the message list screen.
	 */
	public void showCommandsDialog() {
		final Map<String, ?> commands = getSharedPreferences("BlueSPP_Commands", MODE_PRIVATE).getAll();
		final ArrayAdapter<String> commandAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		for(final String s : commands.keySet()) {
			commandAdapter.add(s);
		}
		
		final AlertDialog.Builder builder;

		if(commandAdapter.isEmpty()) {
			builder = new AlertDialog.Builder(this)
	        .setTitle(R.string.pref_message_list)
	        .setMessage(R.string.message_history_prompt)
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	openMessageList();
	            }
	        })
	        .setNegativeButton(android.R.string.no, null);
		} else {
			builder = new AlertDialog.Builder(this)
					  .setTitle(R.string.message)
					  .setSingleChoiceItems(commandAdapter, -1, 
					    new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
                            // Picking an entry decodes that command's stored bytes and sends them
                            // through sendBytes, then closes the dialog. A name with no stored
                            // value sends nothing.
                            final String encodedCommand = getSharedPreferences("BlueSPP_Commands"
                                    , MODE_PRIVATE).getString(commandAdapter.getItem(item), null);
                            if(encodedCommand != null) {
                                final byte[] message = Base64.decode(encodedCommand.getBytes(), Base64.DEFAULT);
                                sendBytes(message);
                            }
                            dialog.cancel();
                        }
                    })
                      .setNegativeButton(android.R.string.cancel, null);
		}
	    builder.create().show();
	}
	
	@SuppressLint("InflateParams")
	public void showConnectDialog() {
		final LayoutInflater inflater = LayoutInflater.from(this);
        final View connectDialog = inflater.inflate(R.layout.connect_dialog, null);
        final EditText remoteHost = (EditText)connectDialog.findViewById(R.id.remote_host);
        final EditText remotePort = (EditText)connectDialog.findViewById(R.id.remote_port);

        remoteHost.setText("");
        remotePort.setText("1234");
        
        new AlertDialog.Builder(this)
            .setTitle(R.string.connect)
                .setView(connectDialog)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String host = remoteHost.getText().toString();
                        String port = remotePort.getText().toString();
                        boolean ok = false;
                        if(host.length() == 0 || port.length() == 0 || Integer.parseInt(port) == 0) {
                            ok = false;
                        } else {
                            // After the connect call is issued, the host is added to the saved
                            // list. From then on, connect paths open HostListActivity instead of
                            // this dialog.
                            connection.connect(host, Integer.parseInt(port));
                            HostListActivity.saveHost(EasyTCPActivity.this, host, Integer.parseInt(port));
                            ok = true;
                        }
                        MessageListActivity.setDialogClosable(dialog, ok);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	MessageListActivity.setDialogClosable(dialog, true);
                        dialog.cancel();
                    }
                }).create().show();
	}

	/**
	 * Puts the title and the menu to the not-connected state.
	 */
	void onConnectionClosed() {
		// Called from the handler's what-5 message and right after a disconnect the user
		// confirmed.
		getSupportActionBar().setTitle(R.string.not_connected);
		invalidateOptionsMenu();
	}

	public void openMessageList() {
		// Cleared so that opening the message list does not post the notification in onStop.
		showNotification = false;
		Intent intent = new Intent(this, MessageListActivity.class);
		startActivity(intent);		
	}

}
