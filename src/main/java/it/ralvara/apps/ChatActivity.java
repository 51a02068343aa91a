/*
 * Runs a one-to-one chat screen between the current user (`id`) and the fixed counterpart id
 * "354", backed by a local ORMLite table of ChatMsg rows and a JSON POST API. loadChat fetches
 * messages newer than the stored last id, parses and inserts them on a background task, saves the
 * newest id in preferences, then renderBiseda rebuilds the list from the database and sends a read
 * receipt. rispondi posts a new message and, once the server confirms it, stores it with the
 * server id and time and appends it to the shown list. Pull-to-refresh and the local
 * "INTENT_REFRESH_MSG" broadcast both trigger loadChat again.
 */
package it.ralvara.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import it.ralvara.apps.adapter.ChatAdapter;
import it.ralvara.apps.adapter.EmoGridAdapter;
import it.ralvara.apps.db.DatabaseHelper;
import it.ralvara.apps.model.ChatMsg;
import it.ralvara.apps.utils.BaseActivity;
import it.ralvara.apps.utils.GenereicPostResponseTask;
import it.ralvara.apps.utils.OnNotificationInfoResponse;
import it.ralvara.apps.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    /**
     * Id of the last message parsed from the server, kept as a string; reloaded from preferences
     * by loadChat, advanced after a successful parse, and sent both as lastReadId and in the read
     * receipt.
     */
    private
    String last_msg = "0";

    /**
     * Assigned only in loadChat; the send callback in rispondi uses it, so it depends on loadChat
     * having run from onCreate first.
     */
    private
    RuntimeExceptionDao<ChatMsg, Integer> chatDao;

    private
    PullToRefreshListView list;
    private
    ImageButton smiley;
    private
    EditText pergjigju;
    private
    ImageButton temaNew;
    /**
     * Replaced on every renderBiseda call with a fresh query result; the send callback appends to
     * it directly so the new message shows without a reload.
     */
    private
    ArrayList<ChatMsg> msgz;
    /**
     * Null until the first renderBiseda; rispondi's success path checks it before touching msgz.
     */
    private
    ChatAdapter adapter;
    private
    ProgressBar progressBar;
    private
    DatabaseHelper helper;
    private
    GridView emoGridView;
    /**
     * True only between onStart and onStop; static so other code can tell whether the chat is on
     * screen.
     */
    public static boolean active = false;

    @SuppressWarnings("rawtypes")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        // Sent as key_token in every request this screen makes.
        token = "YOUR_KEY_TOKEN";

        ActionBar bar = getSupportActionBar();

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        bar.setDisplayUseLogoEnabled(false);
        bar.setTitle("Chat");
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        emoGridView = (GridView) findViewById(R.id.emoGridView);

        emoGridView.setAdapter(new EmoGridAdapter(this));

        emoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The cell position is used as an index into the key set of MainApp.emos, so
                // position 2 inserts the third key in that set's iteration order.
                futEmo((String) MainApp.emos.keySet().toArray()[position]);
            }
        });

        list = (PullToRefreshListView) findViewById(R.id.list);

        list.setOnRefreshListener(new OnRefreshListener());

        // Pulling from either end calls the same loadChat, so both directions fetch new messages
        // rather than older history.
        list.setMode(PullToRefreshBase.Mode.BOTH);

        // Together with stack-from-bottom this keeps the newest message, which renderBiseda puts
        // last, pinned to the visible bottom.
        list.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        list.getRefreshableView().setStackFromBottom(true);

        list.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // A long press hands the message text to the system share sheet instead of
                // selecting the row.
                sharePergjigja((ChatMsg) parent.getItemAtPosition(position));
                return true;
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        smiley = (ImageButton) findViewById(R.id.smiley);

        pergjigju = (EditText) findViewById(R.id.pergjigju);

        temaNew = (ImageButton) findViewById(R.id.temaNew);

        smiley.setOnClickListener(new OnSmilyClickListener());

        temaNew.setOnClickListener(new OnSendClickListener());

        pergjigju.setImeActionLabel("Rispondi", KeyEvent.KEYCODE_ENTER);

        pergjigju.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action sends the text; returning false leaves the event to the
                // default handling as well.
                rispondi(pergjigju.getText().toString());
                return false;
            }
        });

        helper = DatabaseHelper.getHelper(this);

        // Starts the asynchronous fetch; the progress bar shown next is hidden by renderBiseda or
        // by the error callbacks.
        loadChat();

        progressBar.setVisibility(View.VISIBLE);

        // Registered here and unregistered in onDestroy, so refresh broadcasts are heard for the
        // whole life of the activity, even while stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mesazhIriReceiver, new IntentFilter("INTENT_REFRESH_MSG"));

        WebView webView = (WebView) findViewById(R.id.webView);
        // The WebView stays hidden, but its client still routes any link load to WebviewActivity.
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new RalvaraWebViewClient());
    }

    @Override
    public void onDestroy() {

        // Unregister the chat refresh receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mesazhIriReceiver);
        super.onDestroy();
    }

    private class OnRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {

            loadChat();
        }
    }

    private class OnSendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            rispondi(pergjigju.getText().toString());
        }
    }

    private class OnSmilyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Toggles the emoji grid; rispondi also hides it after each send.
            if (emoGridView.getVisibility() == View.VISIBLE)
                emoGridView.setVisibility(View.GONE);
            else
                emoGridView.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver mesazhIriReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Utils.log("!!!!!!!!! new notification, new chat received !!!!!!!!!!!");

            // Only reloads; the broadcast carries no message data.
            loadChat();
        }
    };

    /**
     * Inserts an emoji code at the cursor or in place of the selection.
     */
    private void futEmo(String kodi) {

        int start = pergjigju.getSelectionStart();

        int end = pergjigju.getSelectionEnd();

        // Min and max are needed because a backwards selection has start after end, e.g. start 5
        // and end 2 replaces characters 2 to 5; with no selection both equal the cursor and the
        // code is simply inserted.
        pergjigju.getText().replace(Math.min(start, end), Math.max(start, end), kodi, 0, kodi.length());
    }

    /**
     * Validates the text, builds the outgoing ChatMsg, clears the input, and posts it; the message
     * is stored locally only after the server answers with response 1, otherwise the original text
     * is put back in the input.
     */
    protected synchronized void rispondi(String datax) {

        // Disabled while validating; the empty-input branch re-enables it before returning.
        temaNew.setEnabled(false);
        if (datax == null || datax.length() == 0) {
            Toast.makeText(this, "Scrivi qualcosa", Toast.LENGTH_SHORT).show();
            temaNew.setEnabled(true);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        final ChatMsg iri = new ChatMsg();

        iri.setConversation_id("");
        iri.setDevice_read("");
        // Seconds, not milliseconds: 1234567 ms becomes "1234" after integer division.
        iri.setDevice_sent("" + Calendar.getInstance().getTimeInMillis() / 1000);
        iri.setId("0");
        // Matches the uidTo sent below, so the local copy has the same receiver as the request.
        iri.setId_destinatario("354");

        iri.setId_mittente("" + id);
        iri.setLast_in_conv("");
        iri.setLetto(new Date(Calendar.getInstance().getTimeInMillis()));
        iri.setMessaggio(datax);
        iri.setTime(new Date(Calendar.getInstance().getTimeInMillis()));

        // The input and UI are reset before the request completes; the error paths restore datax
        // so a failed send does not lose the text.
        pergjigju.setText("");
        emoGridView.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
        temaNew.setEnabled(true);

        String msg;
        try {
            // The text is URL-encoded before being put in the params; if the charset lookup
            // throws, it is sent unencoded.
            msg = URLEncoder.encode(datax, "utf-8");
        } catch (UnsupportedEncodingException e) {
            msg = datax;
        }
        String device;
        try {
            device = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            device = Build.MODEL;
        }
        Map<String, String> params = new HashMap<String, String>();

        params.put("method", "sendMessage");
        params.put("msg", msg + "");
        params.put("uidFrom", "" + id);
        params.put("uidTo", "354");
        params.put("key_token", token + "");
        params.put("format", "json");
        params.put("device", device + "");
        params.put("deviceOS", "android");
        // Client send time in seconds, computed the same way as device_sent above.
        params.put("time", Calendar.getInstance().getTimeInMillis() / 1000 + "");
        GenereicPostResponseTask getTask = new GenereicPostResponseTask("https://203.0.113.10/api/", params, new OnNotificationInfoResponse() {

            @Override
            public void onNotificationInfoError() {

                Utils.log("error sending msg...");
                Toast.makeText(ChatActivity.this, "Errore invio messaggio", Toast.LENGTH_SHORT).show();
                pergjigju.setText(datax);
                progressBar.setVisibility(View.GONE);
                temaNew.setEnabled(true);
            }

            @Override
            public void onNotificationInfoComplete(JSONArray results) {

                Utils.log("onNotificationInfoComplete:" + results);
            }

            @Override
            public void onNotificationInfoComplete(JSONObject results) {

                Utils.log("onNotificationInfoComplete:" + results);
                try {
                    // getInt throws when "response" is missing or not numeric, which lands in the
                    // catch below and shows the same error as response other than 1.
                    int response = results.getInt("response");
                    if (response == 1) {
                        iri.setId("" + Utils.getJsonInt(results, "created_id"));
                        // The server time is in seconds and is multiplied to milliseconds; if it
                        // does not parse, the exception skips the insert below and the text is
                        // restored.
                        iri.setTime(new Date(Long.parseLong(Utils.getJsonString(results, "time")) * 1000));
                        pergjigju.setText("");
                        Utils.log("create :" + iri);
                        iri.info();
                        // Stored so later renderBiseda calls, which read only from the database,
                        // include the sent message.
                        chatDao.create(iri);

                        // Without an adapter the row is only in the database and appears on the
                        // next render.
                        if (adapter != null) {
                            msgz.add(iri);

                            adapter.notifyDataSetChanged();
                        }
                        temaNew.setEnabled(true);
                        emoGridView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(ChatActivity.this, "Errore invio messaggio", Toast.LENGTH_SHORT).show();
                        pergjigju.setText(datax);
                    }
                } catch (Exception e) {
                    Toast.makeText(ChatActivity.this, "Errore invio messaggio", Toast.LENGTH_SHORT).show();
                    pergjigju.setText(datax);
                }

            }
        });
        Utils.execute(getTask);

    }

    private void loadChat() {

        // The DAO is fetched again on every load; rispondi relies on this field being set.
        chatDao = helper.getChatElementDao();

        // The stored id of the last parsed message, or "0" when nothing has been stored yet.
        last_msg = settings.getString("PREF_CHAT_LAST_MSG", "0");

        Utils.log("load chat, last msg:" + last_msg);

        String device;
        try {
            device = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            device = Build.MODEL;
        }
        Map<String, String> params = new HashMap<String, String>();

        params.put("method", "getMessages");
        params.put("lastReadId", "" + last_msg);
        params.put("uid1", "" + id);
        params.put("uid2", "354");

        params.put("key_token", token + "");
        params.put("format", "json");
        params.put("device", device + "");
        params.put("deviceOS", "android");

        GenereicPostResponseTask getTask = new GenereicPostResponseTask("https://203.0.113.10/api/", params, new OnNotificationInfoResponse() {

            @Override
            public void onNotificationInfoError() {

                Utils.log("onNotificationInfoError");
                Toast.makeText(ChatActivity.this, "Errore caricamento chat!", Toast.LENGTH_SHORT).show();
                renderBiseda();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onNotificationInfoComplete(JSONObject results) {

                // An object response carries no rows, so only the cached messages are shown.
                renderBiseda();
                Utils.log("onNotificationInfoComplete:" + results);
            }

            @Override
            public void onNotificationInfoComplete(final JSONArray results) {

                Utils.log("onNotificationInfoComplete:" + results);

                // Parsing and database inserts run off the main thread; onPostExecute runs back on
                // it to touch preferences and views.
                AsyncTask<Void, Void, Void> parseTask = new AsyncTask<Void, Void, Void>() {

                    String msg_last_new = null;

                    @Override
                    protected Void doInBackground(Void... params) {

                        if (results != null && results.length() > 0) {
                            // Each row has its own try, so a bad row is logged and skipped while
                            // later rows are still inserted.
                            for (int i = 0; i < results.length(); i++) {
                                try {
                                    JSONObject elem = results.getJSONObject(i);
                                    try {
                                        ChatMsg m = new ChatMsg();
                                        m.setId(Utils.getJsonString(elem, "id"));
                                        m.setConversation_id(Utils.getJsonString(elem, "conversation_id"));
                                        m.setMessaggio(Utils.getJsonString(elem, "messaggio"));
                                        m.setId_mittente(Utils.getJsonString(elem, "id_mittente"));
                                        m.setId_destinatario(Utils.getJsonString(elem, "id_destinatario"));
                                        //time e letto arrivano in secondi, li converto in Date
                                        m.setTime(new Date(Long.parseLong(Utils.getJsonString(elem, "time")) * 1000));
                                        // letto also arrives in seconds, e.g. 1234 becomes a Date
                                        // at 1234000 ms; a non-numeric value drops the whole row.
                                        m.setLetto(new Date(Long.parseLong(Utils.getJsonString(elem, "letto")) * 1000));
                                        m.setDevice_sent(Utils.getJsonString(elem, "device_sent"));
                                        m.setDevice_read(Utils.getJsonString(elem, "device_read"));
                                        m.setLast_in_conv(Utils.getJsonString(elem, "last_in_conv"));
                                        Utils.log("create :" + m);
                                        m.info();
                                        chatDao.create(m);
                                        // Ends as the id of the last row parsed successfully in
                                        // array order, not necessarily the largest id.
                                        msg_last_new = m.getId();
                                    } catch (Exception e) {
                                        Utils.log("errore parsing chat row");
                                    }
                                } catch (JSONException e) {
                                    Utils.log("errore parsin chat");
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {

                        super.onPostExecute(result);
                        // Left unchanged when no row parsed, so the next request asks from the
                        // same point.
                        if (msg_last_new != null) {
                            SharedPreferences.Editor prefeditor = settings.edit();
                            prefeditor.putString("PREF_CHAT_LAST_MSG", msg_last_new);
                            // commit writes synchronously on the main thread before last_msg is
                            // updated in memory.
                            prefeditor.commit();
                            last_msg = msg_last_new;
                        }
                        renderBiseda();
                        progressBar.setVisibility(View.GONE);
                    }
                };
                Utils.execute(parseTask);
            }
        });
        Utils.execute(getTask);
    }

    private String getUsername(String id) {

        // Compares ignoring case; any id other than "354" maps to the current user's name.
        return id.equalsIgnoreCase("354") ? nome_azienda : username;
    }

    private void renderBiseda() {

        // Local variable shadowing the field, so rendering works even before loadChat has assigned
        // it.
        RuntimeExceptionDao<ChatMsg, Integer> chatDao = helper.getChatElementDao();

        try {
            // Grouping by "id" shows repeated inserts with the same id as one row, and ordering by
            // id_gen ascending puts the oldest first; any SQL failure renders an empty list.
            msgz = (ArrayList<ChatMsg>) chatDao.queryBuilder().groupBy("id").orderBy("id_gen", true).query();
        } catch (SQLException e) {
            msgz = new ArrayList<ChatMsg>();
        }
        // A new adapter is built on every render, so msgz and adapter always point to the same
        // list.
        adapter = new ChatAdapter(this, msgz, username, nome_azienda, logo_user, logo_azienda);
        list.setAdapter(adapter);
        // Ends the pull-to-refresh indicator for whichever refresh triggered the load.
        list.onRefreshComplete();
        progressBar.setVisibility(View.GONE);

        // Every render sends a receipt for last_msg, including renders after a failed load.
        sendReadStatus();
    }

    protected void sharePergjigja(ChatMsg pergjigja) {

        // Plain-text send intent with only the message body, no sender or time.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, pergjigja.getMessaggio());
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action-bar up button just closes this screen instead of navigating to a parent.
            case android.R.id.home: {
                this.finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {

        super.onStart();
        ChatActivity.active = true;
    }

    @Override
    public void onStop() {

        super.onStop();
        ChatActivity.active = false;
    }

    /**
     * Reports last_msg as read; skipped entirely when Utils.testNetwork fails, and the outcome is
     * only logged, never retried.
     */
    private void sendReadStatus() {

        if (Utils.testNetwork(this)) {
            String device;
            try {
                device = URLEncoder.encode(Build.MODEL, "utf-8");
            } catch (UnsupportedEncodingException e) {
                device = Build.MODEL;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("method", "readMessage");
            // Carries the last message id, not message text as in sendMessage.
            params.put("msg", last_msg + "");
            params.put("uidFrom", "" + id);
            params.put("uidTo", "354");
            params.put("key_token", token + "");
            params.put("format", "json");
            params.put("device", device + "");
            params.put("deviceOS", "android");
            GenereicPostResponseTask readStatusTask = new GenereicPostResponseTask("https://203.0.113.10/api/", params, new OnNotificationInfoResponse() {

                @Override
                public void onNotificationInfoError() {

                    Utils.log("errore invio chat read");
                }

                @Override
                public void onNotificationInfoComplete(JSONArray results) {

                    Utils.log("onNotificationInfoComplete:" + results);
                }

                @SuppressWarnings("unused")
                @Override
                public void onNotificationInfoComplete(JSONObject results) {

                    Utils.log("onNotificationInfoComplete:" + results);
                    try {
                        int response = results.getInt("response");
                        if (response == 1) {
                            Utils.log("ok invio chat read");
                        } else {
                            Utils.log("errore invio chat read");
                        }
                    } catch (Exception e) {
                        Utils.log("errore invio chat read");
                    }
                }
            });
            Utils.execute(readStatusTask);
        } else {
            Utils.log("errore invio chat read, no internet");
        }
    }

    private class RalvaraWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) { // open clicked links in WebviewActivity

            Intent i = new Intent(ChatActivity.this, WebviewActivity.class);
            i.putExtra("title", url);
            i.putExtra("url", url);
            startActivity(i);

            // Returning true stops the WebView from loading the link itself; the url is also
            // passed as the title.
            return true;
        }
    }
}
