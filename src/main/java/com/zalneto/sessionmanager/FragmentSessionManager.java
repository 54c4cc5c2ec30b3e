/*
 * Shows the app's terminal profiles and running sessions in a single list. Tapping a row opens the
 * live terminal or starts a new session, and a long press offers edit and delete for a profile or
 * kill for a session. The adapter is built on the list from AppData's getSessions, and its sort,
 * set and remove work on that list directly, so the rows outlive this fragment. The session
 * callbacks onConnect, onDisconnect and onTitleChanged all end in updateSessionsState, which
 * prunes, re-sorts and redraws the list on the UI thread. The row icons are rings drawn onto
 * bitmaps at run time.
 */
package com.zalneto.sessionmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalneto.dataexchange.FragmentDataExchange;
import com.zalneto.keymanager.FragmentKeyManager;
import com.zalneto.keymanager.KeyManager;
import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.snippetsmanager.FragmentSnippetsManager;
import com.zalneto.terminal.TerminalFragment;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminalnative.AppData;
import com.zalneto.terminalnative.FragmentSettings;
import com.zalneto.terminalnative.FragmentTemplate;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Utils;
import com.zalneto.terminalnative.Vals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.function.Predicate;

public class FragmentSessionManager extends FragmentTemplate {
    private MyListAdapter adapter;
    private ListView list1;
    private Resources resources;
    /**
     * mProfiles holds the saved profiles that are read back on first load and after an import.
     * mSettings supplies the sort order and the per-session options, and it must be set before the
     * adapter's first sort.
     */
    private SharedPreferences mProfiles, mSettings;
    /**
     * Directory that holds known_hosts.txt for SSH sessions.
     */
    private String sshPath;

    /**
     * Built once in onCreateView and then reused by getView for every row.
     */
    private Drawable icon_connected = null, icon_disconnected = null, icon_connection_proceed = null;

    /**
     * Opaque ARGB ring colours for connected, idle and still-connecting rows.
     */
    public int colorActive = 0xff008000, colorNotActive = 0xffff0000, colorProceed = 0xffff7f50;
    
    /**
     * Wraps the session in a snippets-enabled terminal screen and pushes it onto MainActivity's
     * tool stack. The cast assumes the host is MainActivity.
     */
    private void showTerminal(TerminalSession session) {
        MainActivity activity = (MainActivity)getActualContext();
        FragmentTerminalSnippets fr = FragmentTerminalSnippets.getInstance(session);
        activity.showToolFragment(fr);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again, e.g. back from the settings: their sorting and active-on-top apply.
        if (!hidden) {
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance is retained across configuration changes.
        setRetainInstance(true);
        // getDir creates the private "ssh" directory if it does not exist yet.
        sshPath = getActualContext().getDir("ssh", Context.MODE_PRIVATE).getAbsolutePath();
        resources = getResources();
        setTitle(getResources().getString(R.string.app_name));
        setSoftBackEnabled(false);
        // The icons must exist before the adapter binds its first row.
        icon_connected = getCircleIcon(resources, colorActive);
        icon_disconnected = getCircleIcon(resources, colorNotActive);
        icon_connection_proceed = getCircleIcon(resources, colorProceed);

        // Must come before the adapter is filled, because each add() sorts using mSettings.
        mSettings = getActualContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        mProfiles = getActualContext().getSharedPreferences("terminalProfiles", Context.MODE_PRIVATE);

        View v = inflater.inflate(R.layout.fragment_session_manager, container, false);
        
        list1 = v.findViewById(R.id.list1);
        
        FloatingActionButton fab = v.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new profile: when set up, it is saved to its data file, which dates it, and
                // added to the list.
                FragmentConnectionScreen fr = FragmentConnectionScreen.getInstance(null, FragmentConnectionScreen.CREAT_NEW_PROFILE);
                fr.setOnSetupSessionListener(new OnSetupSessionListener() {
                    public void onClick(TerminalHolder previousHolder, TerminalHolder currentHolder,int position) {
                        SessionManager.writeDataFileForHolder(currentHolder);
                        adapter.add(currentHolder);
                    }
                });
                ((MainActivity)getActualContext()).showToolFragment(fr);
            }
        });

        // Rows live in the shared AppData list, so running sessions survive when this fragment is
        // rebuilt.
        adapter = new MyListAdapter(getActualContext(), AppData.getInstance().getSessions());
        list1.setAdapter(adapter);

        list1.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A row with a live session reopens its terminal. Any other row starts a new
                // session for that position.
                if (adapter.get(i).getSession() != null)
                    showTerminal(adapter.get(i).getSession());
                else
                    startSession(adapter.get(i), i);
            }
        });

        list1.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (adapter.get(i).getSession() == null)
                    show_profile_menu_dialog(i);
                else
                    show_session_menu_dialog(i);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // An empty shared list means nothing is loaded yet in this process, so the profiles are
        // read from preferences. Otherwise the existing holders only need their weak delegate
        // pointed at this new fragment instance.
        if (adapter.isEmpty()) {
            ArrayList<TerminalHolder> holders = SessionManager.restoreItemsWithOldFormatSupport(mProfiles);
            setItems(holders);
        } else
            for (ListHolderTemplate h: adapter.values)
                ((TerminalHolder) h.child).delegate = new WeakReference<>(this);

        setHasOptionsMenu(true);
        
        return v;
    }

    /**
     * Rebuilds the list from freshly loaded profiles without losing running sessions. A loaded
     * holder takes the session of an existing holder with the same name; if several share a name,
     * the last match wins. Temporary (fast-connect) holders are kept as well. For example, with
     * loaded A and B, and an existing A with a live session plus a temporary C, the result is A
     * (with its session), B and C, placed in sort order.
     */
    private void setItems(ArrayList<TerminalHolder> holders) {
        for (TerminalHolder h: holders) {
            h.delegate = new WeakReference<>(this);
            for (ListHolderTemplate t: AppData.getInstance().getSessions()) {
                TerminalHolder _h = (TerminalHolder) t.child;
                if (h.name.equals(_h.name)) {
                    h.setSession(_h.getSession());
                }
            }
        }
        // Collected before the adapter is cleared, while the existing holders can still be read.
        ArrayList<TerminalHolder> temporaryHolders = new ArrayList<>();
        for (ListHolderTemplate t: AppData.getInstance().getSessions()) {
            TerminalHolder _h = (TerminalHolder) t.child;
            if (!_h.permanent)
                temporaryHolders.add(_h);
        }
        adapter.clear();
        // Each add() re-sorts the list, so the final order comes from the sort settings, not from
        // the order of insertion.
        for (TerminalHolder h: holders)
            adapter.add(h);
        for (TerminalHolder h: temporaryHolders)
            adapter.add(h);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops any items already in the menu, so only app_menu's entries remain.
        menu.clear();
        inflater.inflate(R.menu.app_menu, menu);

        MainActivity a = (MainActivity)getActualContext();
        // The purchase entry is hidden once the app is purchased.
        if (a.isPurchased()) {
            MenuItem i = menu.findItem(R.id.action_purchase);
            i.setVisible(false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_fast_connect:
                FragmentConnectionScreen fr = FragmentConnectionScreen.getInstance(null, FragmentConnectionScreen.CREAT_FAST_CONNECTION);
                fr.setOnSetupSessionListener(new OnSetupSessionListener() {
                    public void onClick(TerminalHolder previousHolder, TerminalHolder currentHolder, int position) {
                        // Fast connections are not written to a data file and are marked
                        // non-permanent. updateSessionsState removes them once their session is
                        // gone.
                        currentHolder.permanent = false;
                        adapter.add(currentHolder);
                        startSession(currentHolder, adapter.size() - 1);
                    }
                });
                ((MainActivity)getActualContext()).showToolFragment(fr);
                break;
            case R.id.action_export: {
                MainActivity a = (MainActivity)getActualContext();
                a.showToolFragment(FragmentDataExchange.getInstance(false, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)getActualContext()).backToolFragment();
                    }
                }));
                break;
            }
            case R.id.action_import: {
                MainActivity a = (MainActivity)getActualContext();
                // On completion, the profiles are reloaded from preferences and merged through
                // setItems, so sessions still running keep their rows.
                a.showToolFragment(FragmentDataExchange.getInstance(true, new Runnable() {
                    @Override
                    public void run() {
                        MainActivity a = (MainActivity)getActualContext();
                        a.backToolFragment();
                        ArrayList<TerminalHolder> holders = SessionManager.restoreItemsWithOldFormatSupport(mProfiles);
                        setItems(holders);
                    }
                }));
                break;
            }
            case R.id.action_purchase: {
                MainActivity activity = (MainActivity)getActualContext();
                activity.showPurchaseDialog();
                break;
            }
            case R.id.action_key_manager: {
                ((MainActivity)getActualContext()).showToolFragment(FragmentKeyManager.getInstance());
                break;
            }
            case R.id.action_settings: {
                ((MainActivity)getActualContext()).showToolFragment(FragmentSettings.getInstance());
                break;
            }
            case R.id.action_snippets_manager: {
                ((MainActivity)getActualContext()).showToolFragment(FragmentSnippetsManager.getInstance(null, null));
                break;
            }
        }
        // Every case falls back to the base class's return value.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each row holds a String[] {name, title} and has the TerminalHolder as its child. The
     * constructor enables a left icon, a header and a second line. The values field refers to the
     * same list that is passed in.
     */
    private class MyListAdapter extends ListAdapterTemplate {
        private ArrayList<ListHolderTemplate> values;
        
        public MyListAdapter(Context context, ArrayList<ListHolderTemplate> values) {
            super(context, values);
            this.values = values;
            this.addLeftIcon();
            this.addHeader();
            this.addLine();
        }

        @Override
        public TerminalHolder get(int pos) {
            return (TerminalHolder)super.get(pos);
        }
        
        @Override
        public boolean isEmpty() {
            return super.isEmpty();
        }

        @Override
        public void clear() {
            super.clear();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The icon follows the session state: no session gives the idle ring, a connected
            // session the active ring, and a session still connecting the in-progress ring.
            if (this.get(position).getSession() != null)
                this.getHolder(position).leftIcon = this.get(position).connected ? icon_connected : icon_connection_proceed;
            else
                this.getHolder(position).leftIcon = icon_disconnected;
            // The title slot is refreshed on every bind, so title changes show up after
            // notifyDataSetChanged.
            this.getHolder(position).values[1] = get(position).getTitle();
            return super.getView(position, convertView, parent);
        }

        public void set(TerminalHolder oldHolder, TerminalHolder newHolder) {
            // The holder is replaced at its current position and the list is re-sorted. If oldHolder
            // is not in the list, nothing happens.
            int position = findPosition(oldHolder);
            if (position >= 0) {
                // A new row object is built around newHolder rather than editing the old row.
                values.set(position, new ListHolderTemplate(null, new String[] {newHolder.name, ""}, newHolder));
                sort();
                super.notifyDataSetChanged();
            }
        }

        /**
         * Sessions-sorting setting: 0 sorts by date ascending, 1 by date descending, 2 by name A
         * to Z, 3 by name Z to A. Any other value compares as equal and keeps the current order.
         */
        public void sort() {
            Collections.sort(values, new Comparator<ListHolderTemplate>() {
                @Override
                public int compare(ListHolderTemplate o1, ListHolderTemplate o2) {
                    TerminalHolder h1 = (TerminalHolder) o1.child;
                    TerminalHolder h2 = (TerminalHolder) o2.child;
                    switch (FragmentSettings.getSessionsSorting(mSettings)) {
                        case 0:
                            return h1.date > h2.date ? 1 : -1;
                        case 1:
                            return h1.date < h2.date ? 1 : -1;
                        case 2:
                            return h1.name.compareTo(h2.name);
                        case 3:
                            return h1.name.compareTo(h2.name) < 0 ? 1 : -1;
                    }
                    return 0;
                }
            });
            // Collections.sort is stable, so this second pass moves rows with a session to the top
            // and keeps the first pass's order inside each group. For example, name order [A, B,
            // C] with only B live becomes [B, A, C].
            if (FragmentSettings.getActiveSessionsTop(mSettings))
                Collections.sort(values, new Comparator<ListHolderTemplate>() {
                    @Override
                    public int compare(ListHolderTemplate o1, ListHolderTemplate o2) {
                        if (((TerminalHolder) o1.child).getSession() != null && ((TerminalHolder) o2.child).getSession() == null)
                            return -1;
                        return ((TerminalHolder) o2.child).getSession() != null && ((TerminalHolder) o1.child).getSession() == null ? 1 : 0;
                    }
                });
        }

        /**
         * Does nothing if the holder is not in the list.
         */
        public void remove(TerminalHolder holder) {
            int pos = findPosition(holder);
            if (pos >= 0) {
                values.remove(pos);
                super.notifyDataSetChanged();
            }
        }
        
        /**
         * The row is appended by the base class and then moved by sort(), so its final index
         * depends on the settings.
         */
        public void add(TerminalHolder holder) {
            super.add(new String[] {holder.name, ""}, holder);
            sort();
            super.notifyDataSetChanged();
        }
    }

    /**
     * Profile menu: item 0 opens the connection screen on this holder to edit it, and item 1
     * deletes it after the user confirms.
     */
    private void show_profile_menu_dialog(final int position) {
        final TerminalHolder holder = adapter.get(position);
        String[] items = new String[] {resources.getString(R.string.label_edit), resources.getString(R.string.label_delete) };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActualContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemId) {
                switch (itemId) {
                    case 0:
                    {
                        FragmentConnectionScreen fr = FragmentConnectionScreen.getInstance(holder, position);
                        fr.setOnSetupSessionListener(new OnSetupSessionListener() {
                            public void onClick(TerminalHolder previousHolder, TerminalHolder currentHolder, int position) {
                                // The edited profile is saved first, then replaces the previous
                                // holder at its position in the list.
                                SessionManager.writeDataFileForHolder(currentHolder);
                                adapter.set(previousHolder, currentHolder);
                            }
                        });
                        ((MainActivity)getActualContext()).showToolFragment(fr);
                        break;
                    }
                    case 1: {
                        MainActivity a = (MainActivity)getActualContext();
                        a.executeWithUserRequest(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (holder instanceof SshHolder) {
                                            // The name is copied into a final local before the
                                            // background thread uses it.
                                            final String name = holder.name;
                                            postThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The stored SSH password for the profile is removed
                                                    // off the UI thread.
                                                    PasswordManager.deleteHostPassword("ssh", name);
                                                }
                                            });
                                        }
                                        SessionManager.removeDataFile(holder.name);
                                        adapter.remove(holder);
                                    }
                                },
                                resources.getString(R.string.label_delete_profile_req));
                        break;
                    }
                }
                // The dialog is closed after either choice.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Session menu with a single kill item.
     */
    private void show_session_menu_dialog(final int position) {
        final TerminalHolder holder = adapter.get(position);

        String[] items = new String[] {resources.getString(R.string.label_kill) };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActualContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemId) {
                switch (itemId) {
                    case 0: {
                        final TerminalSession session = holder.getSession();
                        if (session != null) {
                            // The holder is detached and the list refreshed at once. Closing the
                            // connection happens afterwards on a background thread.
                            holder.setSession(null);
                            updateSessionsState();
                            postThread(new Runnable() {
                                @Override
                                public void run() {
                                    // wait while the connection is still being set up, then close it
                                    do {
                                        // The loop polls every 10 ms. Once the client is connected
                                        // it closes and leaves; if the session is neither
                                        // connected nor connecting, the loop ends without a close
                                        // call.
                                        if (session.isClientConnected()) {
                                            session.closeConnection();
                                            break;
                                        }
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {}
                                    } while (session.isClientConnected() || session.isConnectionProceed());
                                    // free() runs only after waitFor() returns.
                                    session.waitFor();
                                    session.free();
                                }
                            });
                        }
                        break;
                    }
                }
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Spaces are stripped everywhere, including inside values. Entries are split on ";" and each
     * entry only on its first "=". For example, "A=1; B=x=y" sets A to 1 and B to x=y. The method
     * returns false at the first entry without "=", and entries before it have already been added.
     * With a null session it only validates. An empty string fails, so callers check isEmpty
     * first.
     */
    public static boolean setEnvs(TerminalSession session, String envs) {
        envs = envs.replace(" ", "");
        String envs_[] = envs.split(";");
        for (int i = 0; i < envs_.length; i++) {
            String env[] = envs_[i].split("=", 2);
            if (env.length != 2)
                return false;
            if (session != null)
                session.addEnv(env[0], env[1]);
        }
        return true;
    }
    
    /**
     * Builds a session from the settings and the holder and attaches it to the holder. The UI is
     * refreshed and the terminal shown before connect() runs on a new thread, so the row first
     * shows the in-progress ring.
     */
    private void startSession(final TerminalHolder holder, int pos) {
        final TerminalSession session = new TerminalSession(holder.type);
        session.setUserListener((MainActivity)getActualContext());
        session.setHistoryLimit(FragmentSettings.getHistoryLimit(resources, mSettings));
        session.setTerminalType(FragmentSettings.getTerminalType(resources, mSettings));
        session.setProfileName(holder.name);
        switch (holder.type) {
            // The SSH case has no break, so the host, port and environment steps of the Telnet
            // case also run for SSH.
            case TerminalSession.TYPE_SSH: {
                SshHolder holder_ = (SshHolder)holder;
                session.setUsername(holder_.username);
                session.setKnownHostsFile(sshPath+"/known_hosts.txt");
                session.setUseCompression(holder_.compression);
                if (!holder_.pubkey.isEmpty())
                    session.setPublicKey(KeyManager.getKeyPathForName(holder_.pubkey));
                if (!holder_.env.isEmpty())
                    setEnvs(session, holder_.env);
            }
            // falls through: host and port are set for both session types
            case TerminalSession.TYPE_TELNET: {
                TelnetHolder holder_ = (TelnetHolder)holder;
                session.setHost(holder_.host);
                // A port that is not numeric throws NumberFormatException here.
                session.setPort(Integer.parseInt(holder_.port));
                if (!holder_.env.isEmpty())
                    setEnvs(session, holder_.env);
            }
        }
        holder.delegate = new WeakReference<>(this);
        holder.setSession(session);
        updateSessionsState();
        showTerminal(session);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                session.connect();
            }
        });
        thread.start();
    }
    /**
     * Runs on the UI thread. It drops temporary holders whose session has ended from the shared
     * list, lets AppData adjust the foreground service, then re-sorts and redraws.
     */
    private void updateSessionsState() {
        postUI(new Runnable() {
            @Override
            public void run() {
                AppData.getInstance().getSessions().removeIf(new Predicate<ListHolderTemplate>() {
                    @Override
                    public boolean test(ListHolderTemplate t) {
                        TerminalHolder h = (TerminalHolder) t.child;
                        return !h.permanent && h.getSession() == null;
                    }
                });
                AppData.getInstance().manageForegroundService();

                adapter.sort();
                adapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Connect, disconnect and title changes all reach the list through updateSessionsState.
     */
    public void onConnect(TerminalHolder holder) {
        updateSessionsState();
    }

    /**
     * Acts only when auto-close is enabled. The check runs later on the UI thread and stops if the
     * session was already detached or is connected or connecting again.
     */
    public void onDisconnect(TerminalHolder holder) {
        if (FragmentSettings.getAutoCloseSession(FragmentSettings.getSharedPreferences(getActualContext())))
            postUI(new Runnable() {
                @Override
                public void run() {
                    TerminalSession session = holder.getSession();
                    if (session == null || session.isClientConnectedUI() || session.isConnectionProceed())
                        return;
                    // The loop finds the index of the terminal fragment showing this session, then
                    // calls backToolFragment once for each fragment from that index to the end of
                    // the list. For example, with [list, terminal, snippets] and the terminal at
                    // index 1, it goes back twice.
                    FragmentManager fm = ((MainActivity)getActualContext()).getSupportFragmentManager();
                    int index = 0;
                    for (Fragment fr: fm.getFragments()) {
                        if (fr instanceof TerminalFragment && ((TerminalFragment)fr).session == session) {
                            for (int i = index;i < fm.getFragments().size();i++) 
                                ((MainActivity)getActualContext()).backToolFragment();
                            break;
                        }
                        index++;
                    }
                    holder.setSession(null);
                }
            });
        // Posted after the auto-close task, and it runs whether or not auto-close is enabled.
        updateSessionsState();
    }

    public void onTitleChanged(TerminalHolder holder, String title) {
        updateSessionsState();
    }
    
    public int getDefaultTextColor() {
        // Theme 0 gets dark grey text; any other theme gets light grey.
        return Vals.theme == 0 ? 0xff343434 : 0xffbebebe;
    }

    /**
     * The rectangle fits if its farthest corner from the centre lies within the radius, compared
     * in squares so no square root is needed. For example, with centre 24 and radius 20, a
     * rectangle 14..34 by 18..30 gives max_x 10 and max_y 6, and 100 + 36 = 136 is within 400, so
     * it fits.
     */
    private boolean isRectInCircle(int cx, int cy, int radius, Rect rect) {
        int max_x = Math.max(Math.abs(cx - rect.left), Math.abs(rect.right - cx));
        int max_y = Math.max(Math.abs(cy - rect.top), Math.abs(rect.bottom - cy));
        return radius*radius >= max_x*max_x+max_y*max_y;
    }

    public Drawable getCircleIcon(Resources resources, int color) {
        // An empty text draws only the ring.
        return getTextIcon(resources, "", color);
    }

    public Drawable getTextIcon(Resources resources, String text) {
        return getTextIcon(resources, text, getDefaultTextColor());
    }

    public Drawable getTextIcon(Resources resources, String text, int color) {
        // When Vals.device is 1, the icon is 64 dp with a 4 dp stroke and a 2 dp text margin;
        // otherwise it is 48, 3 and 1 dp.
        int defaultSize = Utils.dp_to_px(getActualContext(), ((Vals.device == 1) ? 64 : 48));
        return getTextIcon(resources, text, 
                           defaultSize,
                           Utils.dp_to_px(getActualContext(), ((Vals.device == 1) ? 4 : 3)),
                           Utils.dp_to_px(getActualContext(), ((Vals.device == 1) ? 2 : 1)),
                           color);
    }

    private Drawable getTextIcon(Resources resources, String text, int size, int stroke, int minOffset, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, new Matrix(), null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setTextAlign(Paint.Align.CENTER);
        // The radius is reduced by the stroke width so the ring stays inside the bitmap. The
        // centre is fixed here, before the loop below changes size.
        int center = size/2;
        int rcircle = center-stroke;
        canvas.drawCircle(center, center, rcircle, paint);
        if (!text.isEmpty()) {
            Rect rect;
            // shrink the text size until the text fits inside the circle
            while (true) {
                // Each pass measures the text at the current size, then decrements size. The loop
                // stops when the centred bounds fit inside the radius minus minOffset, or when
                // size drops to 1, so the text size set last is the one used for drawing.
                paint.setTextSize(size);
                rect = new Rect();
                paint.getTextBounds(text, 0, text.length(), rect);
                if (--size <= 1 || isRectInCircle(center, center, rcircle-minOffset, new Rect(center - rect.width()/2, center - rect.height()/2, center + rect.width()/2, center + rect.height()/2)))
                    break;
            }
            paint.setStyle(Paint.Style.FILL);
            // Placing the baseline half the text height below the centre centres the text
            // vertically.
            canvas.drawText(text, center, center+rect.height()/2, paint);
        }
        return new BitmapDrawable(resources, bitmap);
    }
}
