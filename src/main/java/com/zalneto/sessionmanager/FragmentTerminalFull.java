/*
 * Full-screen terminal fragment on top of FragmentTerminalBase that adds a long-press copy/paste
 * menu and two toolbar actions, share and kill, for one TerminalSession. Every call that touches
 * the session is sent to a worker through postThread, and anything that must show UI comes back
 * through postUI. Copying writes the session text to a private file, then opens the nested
 * CopyDataFragment, which reads that file into a read-only, selectable EditText with trailing
 * blanks trimmed.
 */
package com.zalneto.sessionmanager;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zalneto.dialogs.DialogMenu;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminal.TerminalView;
import com.zalneto.terminalnative.FragmentTerminalBase;
import com.zalneto.terminalnative.MainActivity;
import com.zalneto.terminalnative.R;
import com.zalneto.terminalnative.Share;
import com.zalneto.terminalnative.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class FragmentTerminalFull extends FragmentTerminalBase {
    /**
     * Both menu items share this group and order; only their item ids, 0 for share and 1 for kill,
     * tell them apart in onOptionsItemSelected.
     */
    private static final int groupIdButtons = 1, orderButtons = 1;


    /**
     * Loaded and masked once per view creation, then reused each time the options menu is built.
     */
    private Drawable share_icon, close_icon, help_icon;
    private Resources resources;

    /**
     * The session is assigned straight to the field; an instance built any other way has a null
     * session, which onOptionsItemSelected reports with a toast.
     */
    public static FragmentTerminalFull getInstance(final TerminalSession session) {
        final FragmentTerminalFull result = new FragmentTerminalFull();

        result.session = session;

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);

        setSoftBackEnabled(true);

        // Cached because the long-press menu and the options menu read strings from it later,
        // inside callbacks.
        resources = getResources();

        share_icon = getResources().getDrawable(R.drawable.ic_share, getActualContext().getTheme());
        close_icon = getResources().getDrawable(R.drawable.ic_close, getActualContext().getTheme());
        help_icon = getResources().getDrawable(R.drawable.ic_help, getActualContext().getTheme());


        Utils.setIconMask(share_icon);
        Utils.setIconMask(close_icon);
        Utils.setIconMask(help_icon);

        view.setOnLongClickListener(new TerminalView.OnLongClickListener() {
            @Override
            public void onLongClick() {
                // Item order matters: index 0 is copy and index 1 is paste, matching the num
                // checks in onClick below.
                DialogMenu.getInstance().
                        setValues(new String[]{resources.getString(R.string.label_copy), resources.getString(R.string.label_past)}).
                        setOnClickListener(new DialogMenu.OnClickListener() {
                            @Override
                            public void onClick(int num) {
                                if (num == 0)
                                    copyFromSession();
                                else if (num == 1) {
                                    // The clipboard can hold no text, giving null; pasted text is
                                    // sent from a worker and only if the client is connected,
                                    // otherwise it is dropped.
                                    final CharSequence text = ((ClipboardManager) getActualContext().getSystemService(Context.CLIPBOARD_SERVICE)).getText();

                                    if (text != null) {
                                        final String txt = text.toString();

                                        if (txt != null)
                                            postThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (session.isClientConnected())
                                                        session.clientInput(txt);
                                                }
                                            });
                                    }
                                }
                            }
                        }).
                        show(getChildFragmentManager(), "dlg_menu");
            }
        });

        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);

        return result;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(groupIdButtons, 0, orderButtons, resources.getString(R.string.label_share));
        // Each item is styled by position right after it is added; SHOW_AS_ACTION_ALWAYS keeps it
        // in the bar instead of the overflow.
        MenuItem menuItem = menu.getItem(0); menuItem.setIcon(share_icon); menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(groupIdButtons, 1, orderButtons, resources.getString(R.string.label_kill));
        menuItem = menu.getItem(1); menuItem.setIcon(close_icon); menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no session neither action can run, so the user gets the data-lost toast and the
        // item falls through to the superclass.
        if (session == null)
            Toast.makeText(getActualContext(), resources.getString(R.string.label_data_loose), Toast.LENGTH_LONG).show();
        else {
            final int id = item.getItemId(); {
                if (id == 0) {
                    share();

                    return true;
                } else if (id == 1) {
                    // Kill closes the connection only when the client is connected; otherwise it
                    // posts back to the UI thread, because the toast must be shown there.
                    postThread(new Runnable() {
                        public void run() {
                            if (session.isClientConnected())
                                session.closeConnection();
                            else
                                postUI(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getActualContext(), resources.getString(R.string.label_wait_until_connection_done), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    });

                    return true;
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void share() {
        postThread(new Runnable() {
            @Override
            public void run() {
                // Steps run in order: close the share, write up to HISTORY_LIMIT_DEFAULT of
                // session text into its path, then send it. The return code of getSessionText is
                // not checked here, unlike in copyFromSession.
                final Share share = new Share(getActualContext(), "terminal");

                share.close();
                session.getSessionText(share.getPath(), HISTORY_LIMIT_DEFAULT);
                share.send(getActualContext());
            }
        });
    }


    private void copyFromSession() {
        postThread(new Runnable() {
            @Override
            public void run() {
                // A fixed file name in the private "copy" directory, so each copy overwrites the
                // previous one.
                final String path = getActualContext().getDir("copy", Context.MODE_PRIVATE).getAbsolutePath()+"/file";

                final int rc = session.getSessionText(path, HISTORY_LIMIT_DEFAULT);

                postUI(new Runnable() {
                    @Override
                    public void run() {
                        // rc -1 and -2 each map to an error toast, 0 opens the copy view on that
                        // file, and any other value does nothing.
                        if (rc == -1)
                            Toast.makeText(getActualContext(), R.string.label_cant_copy_unlimited_history, Toast.LENGTH_LONG).show();
                        else if (rc == -2)
                            Toast.makeText(getActualContext(), R.string.label_temporary_file_creation_or_writing_failed, Toast.LENGTH_LONG).show();
                        else if (rc == 0)
                            ((MainActivity)getActualContext()).showToolFragment(CopyDataFragment.getInstance(path));
                    }
                });
            }
        });
    }

    /**
     * History limit passed to getSessionText by both share and copy.
     */
    private static final int HISTORY_LIMIT_DEFAULT = 4096;

    public static class CopyDataFragment extends Fragment {
        private EditText edit;
        private String text, path;

        public static CopyDataFragment getInstance(final String path) {
            final CopyDataFragment result = new CopyDataFragment();

            result.path = path;

            return result;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Retaining the instance keeps the text field alive across recreation, so the text !=
            // null check below skips rereading the file.
            setRetainInstance(true);

            final Context context = getActivity();

            edit = new EditText(context);
            edit.setGravity(Gravity.TOP);
            edit.setTypeface(Typeface.MONOSPACE);

            final SharedPreferences sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

            edit.setTextSize(TerminalView.getTextSize(sp));

            // A null key listener blocks typing while setTextIsSelectable still allows selecting
            // and copying.
            edit.setKeyListener(null);
            edit.setTextIsSelectable(true);

            edit.setBackgroundResource(android.R.color.transparent);

            if (text == null)
                text = cutEndSpaces(readFile(path));

            edit.setText(text);
            // Puts the cursor on the last character; Math.max covers empty text, where 0 - 1 would
            // give -1.
            edit.setSelection(Math.max(0, edit.getText().length() - 1));

            return edit;
        }

        /** Удаление пустых символов в конце строки */
        private static String cutEndSpaces(final String text) {
            int i;

            // Walks back over trailing spaces and '\n' only, not tabs or '\r'. For "ab \n" (length
            // 4) the loop stops at i=1 ('b'), i++ gives 2 and the result is "ab"; all-blank text
            // ends at i=-1, then 0, giving "".
            for (i=text.length()-1; i>=0 && (text.charAt(i) == '\u0020' || text.charAt(i) == '\n'); i--);
            i++;

            return text.substring(0, i);
        }


        /** Прочитать текстовый файл целиком */
        private static String readFile(final String name) {
            final File file = new File(name);

            // A missing file yields an empty string, and any exception while reading does too.
            if (!file.exists())
                return "";

            try { final FileInputStream fis = new FileInputStream(name);
                final InputStreamReader isr = new InputStreamReader(fis);
                final BufferedReader br = new BufferedReader(isr);
                final StringBuffer sb = new StringBuffer();

                String text;

                while ((text=br.readLine()) != null) {
                    // readLine drops line terminators, so each line gets "\n" back and the result
                    // always ends in one; cutEndSpaces then strips it.
                    sb.append(text + "\n");
                }

                fis.close();

                return sb.toString();
            } catch (Exception e) {
            }

            return "";
        }
    }
}
