/*
 * Runs the main screen, where a main fragment created once lies under tool fragments that are
 * stacked over it through the back stack. It also lets background code talk to the user:
 * getString, getBool and showMsg post a dialog through postUI and park the calling thread until
 * the dialog's click callback notifies it. postUI keeps work in a static queue while the activity
 * is paused or destroyed, and onPostResume drains that queue. Long tasks go to a worker handler
 * through postThread or tryPostWithProgress, and the latter covers the screen with a progress
 * layer whose static title marks it as showing. The other members show the purchase dialog, ask
 * for notification permission, show a rate prompt and copy a file the user picks into a given
 * directory.
 */
package com.zalneto.terminalnative;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalneto.dialogs.DialogAbout2;
import com.zalneto.dialogs.DialogConsent;
import com.zalneto.dialogs.DialogGetBool;
import com.zalneto.dialogs.DialogGetString;
import com.zalneto.dialogs.DialogInfo;
import com.zalneto.dialogs.PurchaseDialog;
import com.zalneto.keymanager.FragmentKeyManagerEntropyCollect;
import com.zalneto.keymanager.KeyManager;
import com.zalneto.keymanager.KeyManagerEntropyListener;
import com.zalneto.passwordmanager.PasswordManager;
import com.zalneto.passwordmanager.PasswordManagerListener;
import com.zalneto.sessionmanager.FragmentSessionManager;
import com.zalneto.sessionmanager.ListHolderTemplate;
import com.zalneto.sessionmanager.TerminalHolder;
import com.zalneto.snippetsmanager.FragmentSnippetsGetVariables;
import com.zalneto.terminal.TerminalSession;
import com.zalneto.terminal.UserListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends BillingActivity implements
        UserListener, PasswordManagerListener, KeyManagerEntropyListener {
    /**
     * Static, so queued work survives recreation of the activity within the same process; it holds
     * the UI tasks posted while the activity is paused or destroyed, and onPostResume runs them in
     * the order they were added.
     */
    private static LinkedList<Runnable> exec_dequ;
    /**
     * Set in onCreate to the newest instance; worker-thread and dialog callbacks reach the live
     * activity through getActualContext instead of a captured outer reference.
     */
    private static Context context;
    /**
     * Worker handler behind postThread and behind tryPostWithProgress when no handler is given;
     * onDestroy tells it to clear its queue and exit.
     */
    private MyHandler handler = new MyHandler();
    private boolean activityDestroyed = false;
    public static Context getActualContext(){
        return MainActivity.context;
    }
    /**
     * Starts true, so postUI queues anything posted before the first onResume.
     */
    private boolean activityPaused = true;

    /**
     * Tags let onCreate find the fragments the FragmentManager restored after recreation instead
     * of adding duplicates; every tool fragment shares the same tag.
     */
    private static final String main_fragment_tag = "main_fragment";
    private static final String tool_fragment_tag = "tool_fragment";
    private static final String dlgEnterDataTag = "enterDataDialog";
    private Fragment mainFrag;
    /**
     * The tool fragment now on top, or null when only the main fragment is showing.
     */
    private Fragment toolFrag;
    private FragmentManager fragmentManager;

    public void initExecDequ(){
        MainActivity.exec_dequ = new LinkedList<>();
    }
    /**
     * Runs the task on the UI thread when the activity is resumed and queues it otherwise; a task
     * is dropped only if the queue was never initialized.
     */
    public void postUI(Runnable runnable){
        if (activityDestroyed || activityPaused){//store if onPause
            if (MainActivity.exec_dequ != null)
                MainActivity.exec_dequ.add(runnable);
        } else {
            runOnUiThread(runnable);//if activity is resumed - run it
        }
    }
    @Override
    public void onPostResume() {
        super.onPostResume();
        if (MainActivity.exec_dequ != null)
            while (!MainActivity.exec_dequ.isEmpty()){
                Runnable runnable = MainActivity.exec_dequ.removeFirst();
                runnable.run();
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        activityPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        activityPaused = true;
    }

    @Override
    public void onDestroy() {
        // Set before super, so postUI calls that arrive during teardown go to the static queue for
        // the next instance.
        activityDestroyed = true;
        if (handler != null) handler.clearDequAndExit();
        super.onDestroy();
    }

    public void postThread(Runnable runnable){
        handler.post(runnable);
    }



    @Override
    void onPurchasesChecked() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SUCCESS_BUY)
                    invalidateOptionsMenu();
            }
        });
    }

    @Override
    void onPurchaseComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hidePurchaseDialog();
            }
        });

    }

    /**
     * A purchase counts only when both billing flags inherited from BillingActivity are set.
     */
    public boolean isPurchased(){
        return SUCCESS_BUY && BUY_STATE;
    }

    /**
     * Asks for the one product id shown; the dialog is tagged so that hidePurchaseDialog can find
     * and dismiss it.
     */
    public void showPurchaseDialog(){
        PurchaseDialog purchaseDialog = PurchaseDialog.getInstance(
                getResources().getString(R.string.label_purchase),
                new String[]{"terminal_unlock"});
        purchaseDialog.show(getSupportFragmentManager(), PurchaseDialog.PURCHASE_DIALOG_TAG);
    }

    public void hidePurchaseDialog(){
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(PurchaseDialog.PURCHASE_DIALOG_TAG);
        if (fragment != null)
            fragment.dismiss();
    }

    private static String progressTitle;
    /**
     * The title is stored statically before the views change, and a non-null title is what
     * isProgressVisible and onCreate treat as showing; the background is black for theme 1 and
     * white for any other theme.
     */
    public void showProgress(String title){
        MainActivity.progressTitle = title;
        findViewById(R.id.progress_layout).setBackgroundColor(Vals.theme == 1?Color.BLACK:Color.WHITE);
        findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.progress_text)).setText(title);
    }

    public void hideProgress(){
        MainActivity.progressTitle = null;
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    public boolean isProgressVisible(){
        return MainActivity.progressTitle != null;
    }

    /**
     * Only one progress task runs at a time: while a title is set, the request is refused with a
     * toast and the runnable is dropped. Otherwise the progress shows, the task goes to mHandler,
     * or to the activity handler when mHandler is null, and a second task queued after it hides
     * the progress through postUI, so if the activity is paused then, the hiding waits for resume.
     */
    public void tryPostWithProgress(MyHandler mHandler, Runnable runnable, String descr){
        if (isProgressVisible()){
            Toast.makeText(
                    MainActivity.context,
                    MainActivity.context.getResources().getString(
                            R.string.label_wait_current_process_done),
                    Toast.LENGTH_LONG).show();
        } else {
            showProgress(descr);
            if (mHandler == null) mHandler = handler;
            mHandler.post(runnable);
            mHandler.post(new Runnable() {//hide progress once the runnable above is done
                @Override
                public void run() {
                    ((MainActivity)getActualContext()).postUI(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity)getActualContext()).hideProgress();
                        }
                    });
                }
            });
        }
    }

    public void tryPostWithProgress(Runnable runnable, String descr){
        tryPostWithProgress(null, runnable, descr);
    }

    /**
     * Runs the runnable only when the user confirms, and a negative answer does nothing; the
     * dialog uses fragmentManager, which onCreate sets, so this needs onCreate to have run.
     */
    public void executeWithUserRequest(final Runnable runnable, String title, String descr){
        DialogGetBool dialogGetBool = DialogGetBool.getInstance(title, descr);
        dialogGetBool.setOnClickListener(new DialogGetBool.OnClickListener() {
            @Override
            public void onClick(boolean value) {
                if (value)
                    runnable.run();
            }
        });
        dialogGetBool.show(fragmentManager, "dlg_get_bool_tag");
    }

    public void executeWithUserRequest(final Runnable runnable, String descr){
        executeWithUserRequest(runnable, "", descr);
    }

    /**
     * The title comes from the visible fragment, which is the top tool fragment if there is one
     * and the main fragment otherwise; a fragment that is not a FragmentTemplate leaves the title
     * unchanged.
     */
    private void setFragmentTitle(){
        if (toolFrag != null){
            if (toolFrag instanceof FragmentTemplate)
                setTitle(((FragmentTemplate) toolFrag).getTitle());
        } else {
            if (mainFrag instanceof FragmentTemplate)
                setTitle(((FragmentTemplate) mainFrag).getTitle());
        }
    }

    /**
     * Adds the fragment on top and hides whatever was visible, the previous tool fragment or the
     * main one, in one back-stack transaction, so a pop restores that state.
     */
    public void showToolFragment(Fragment fragment){
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragment, tool_fragment_tag);
        if (toolFrag != null)
            fragmentTransaction.hide(toolFrag);
        else
            fragmentTransaction.hide(mainFrag);
        fragmentTransaction.show(fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        toolFrag = fragment;
    }

    /**
     * Pops synchronously, so the tag lookup after it sees the fragments as they are after the pop;
     * each pop also counts toward the rate prompt, and with an empty back stack only toolFrag and
     * the title are synced again.
     */
    public void backToolFragment(){
        if (fragmentManager.getBackStackEntryCount() > 0){
            fragmentManager.popBackStackImmediate();
            showRate();
        }
        toolFrag = fragmentManager.findFragmentByTag(tool_fragment_tag);
        setFragmentTitle();
    }

    /**
     * Last entry in the manager's fragment list, or null when there is none; onBackPressed and
     * stop use it to see which screen is on top.
     */
    public Fragment getTopFragment(){
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.size() > 0)
            return fragments.get(fragments.size()-1);
        else
            return null;
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (getTopFragment() instanceof FragmentKeyManagerEntropyCollect) return;//ignore this action, don't get out of this fragment
            if (getTopFragment() instanceof FragmentSnippetsGetVariables) return;
            backToolFragment();
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The home button acts like Back but without the guards in onBackPressed, and the
                // item still reaches super.
                backToolFragment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is read first because setTheme takes effect only before super.onCreate and
        // setContentView; theme 0 picks the light style and any other value the default one.
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        Vals.theme = FragmentSettings.getTheme(sharedPreferences);
        if (Vals.theme != 0){
            setTheme(R.style.AppTheme);
        } else
            setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        activityDestroyed = false;
        setContentView(R.layout.activity_main);
        MainActivity.context = this;
        // The queue and progress title are reset on a fresh start, and in a process the system
        // restarted, which lost both; after recreation in the same process both carry over, and
        // a progress that was showing is shown again.
        if (savedInstanceState==null || MainActivity.exec_dequ == null){
            initExecDequ();
            progressTitle = null;
        }
        if (isProgressVisible())
            showProgress(progressTitle);

        fragmentManager = getSupportFragmentManager();
        // The main fragment is created only when none was restored; after recreation the restored
        // one is reused.
        mainFrag = fragmentManager.findFragmentByTag(main_fragment_tag);
        if (mainFrag == null) {
            mainFrag = new FragmentSessionManager();
            fragmentManager.beginTransaction().add(R.id.content_frame, mainFrag, main_fragment_tag).commit();
        }
        toolFrag = fragmentManager.findFragmentByTag(tool_fragment_tag);
        // A restored tool fragment means a tool screen was on top, so the main fragment is hidden
        // again and the tool fragment shown.
        if (toolFrag != null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.hide(mainFrag);
            fragmentTransaction.show(toolFrag);
            fragmentTransaction.commit();
        } else {
            fragmentManager.beginTransaction().show(mainFrag).commit();
        }
        // Runs on the worker handler and binds this instance to KeyManager, PasswordManager and
        // every existing session, so their prompts reach the current activity; holders with no
        // session are skipped.
        postThread(new Runnable() {
            @Override
            public void run() {
                KeyManager.setEntropyListener((MainActivity)MainActivity.context);
                PasswordManager.setListener((MainActivity) MainActivity.context);
                for (ListHolderTemplate template: AppData.getInstance().getSessions()){//apply listener to all of sessions
                    TerminalSession session = ((TerminalHolder)template.child).getSession();
                    if (session != null)
                        session.setUserListener((MainActivity) MainActivity.context);
                }
            }
        });
        // With foreground mode on, asks for notification permission at startup with nothing to run
        // afterward.
        if (FragmentSettings.getUseForeground(sharedPreferences))
            runWithPostNotificationsPermission(null);
    }

    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Static, so the action lasts until onRequestPermissionsResult runs it after a grant.
     */
    private static Runnable postNotifRunnable;
    /**
     * On API 33 and up without the permission, a yes/no dialog explains the request first: yes
     * stores the runnable and starts the system request, and no shows a denial toast and drops the
     * runnable. Below API 33, or when the permission is already granted, the runnable runs at
     * once; a null runnable means only the permission is wanted.
     */
    public void runWithPostNotificationsPermission(Runnable runnable){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActualContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                DialogGetBool.getInstance(
                        getResources().getString(R.string.label_request_permission),
                        getResources().getString(R.string.label_request_notification_permission_descr)
                ).setOnClickListener(new DialogGetBool.OnClickListener() {
                    @Override
                    public void onClick(boolean value) {
                        if (value) {
                            postNotifRunnable = runnable;
                            ActivityCompat.requestPermissions(
                                    (Activity) getActualContext(),
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    PERMISSION_REQUEST_CODE);
                        } else
                            Toast.makeText(
                                    getActualContext(),
                                    getResources().getString(R.string.label_notification_permission_denied),
                                    Toast.LENGTH_LONG
                            ).show();
                    }
                }).show(getSupportFragmentManager(), null);
            } else if (runnable != null){
                runnable.run();
            }
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                for (int i = 0; i < permissions.length; i++){
                    if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)){
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (postNotifRunnable != null){
                                postNotifRunnable.run();
                            }
                        } else {
                            Toast.makeText(
                                    getActualContext(),
                                    getResources().getString(R.string.label_notification_permission_denied),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getString(String key, String title, String msg){
        Result<String> res = new Result<>("");
        synchronized (res){
            postUI(new Runnable() {
                @Override
                public void run() {
                    DialogGetString dialogGetString = DialogGetString.getInstance(title, msg);
                    dialogGetString.setEnterPassword(true);
                    dialogGetString.setOnClickListener(new DialogGetString.OnClickListener() {
                        @Override
                        public void onClick(String string) {
                            res.value = string;
                            synchronized (res){
                                res.notify();
                            }
                            // The save prompt runs on the worker thread because getBool blocks
                            // too, and run from this UI-thread click handler it could never show
                            // its own dialog; an empty key skips the offer.
                            if (!key.isEmpty()){
                                postThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getBool(
                                                getResources().getString(R.string.label_password),
                                                getResources().getString(R.string.label_would_you_like_to_save_this_password))
                                        )
                                            PasswordManager.setPassword(key, string);
                                    }
                                });
                            }
                        }
                    });
                    dialogGetString.show(((AppCompatActivity) getActualContext()).getSupportFragmentManager(), dlgEnterDataTag);
                }
            });
            try {
                res.wait();
            } catch (InterruptedException ignored) {
            }
        }
        return res.value;
    }



    @Override
    public String getString(String title, String msg){
        Result<String> res = new Result<>("");
        synchronized (res){
            postUI(new Runnable() {
                @Override
                public void run() {
                    DialogGetString dialogGetString = DialogGetString.getInstance(title, msg);
                    dialogGetString.setEnterPassword(true);
                    dialogGetString.setOnClickListener(new DialogGetString.OnClickListener() {
                        @Override
                        public void onClick(String string) {
                            res.value = string;
                            synchronized (res){
                                res.notify();
                            }
                        }
                    });
                    dialogGetString.show(((AppCompatActivity) getActualContext()).getSupportFragmentManager(), dlgEnterDataTag);
                }
            });
            try {
                res.wait();
            } catch (InterruptedException ignored) {
            }
        }
        return res.value;
    }

    @Override
    public boolean getBool(String title, String msg) {
        Result<Boolean> res = new Result<>(false);
        synchronized (res){
            postUI(new Runnable() {
                @Override
                public void run() {
                    DialogGetBool dialogGetBool = DialogGetBool.getInstance(title, msg);
                    dialogGetBool.setOnClickListener(new DialogGetBool.OnClickListener() {
                        @Override
                        public void onClick(boolean value) {
                            res.value = value;
                            synchronized (res){
                                res.notify();
                            }
                        }
                    });
                    dialogGetBool.show(((AppCompatActivity)getActualContext()).getSupportFragmentManager(), dlgEnterDataTag);
                }
            });
            try {
                res.wait();
            } catch (InterruptedException ignored) {
            }
        }
        return res.value;
    }

    @Override
    public void showMsg(String title, String msg) {
        Object res = new Object();
        synchronized (res){
            postUI(new Runnable() {
                @Override
                public void run() {
                    DialogInfo dialogInfo = DialogInfo.getInstance(title, msg);
                    dialogInfo.setOnClickListener(new DialogInfo.OnClickListener() {
                        @Override
                        public void onClick() {
                            synchronized (res){
                                res.notify();
                            }
                        }
                    });
                    dialogInfo.show(((AppCompatActivity) getActualContext()).getSupportFragmentManager(), dlgEnterDataTag);
                }
            });
            try {
                res.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void start() {
        FragmentKeyManagerEntropyCollect.clear();
        postUI(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)getActualContext()).showToolFragment(new FragmentKeyManagerEntropyCollect());
            }
        });
    }

    @Override
    public void stop() {
        postUI(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = (MainActivity) getActualContext();
                if (activity.getTopFragment() instanceof FragmentKeyManagerEntropyCollect)
                    activity.backToolFragment();
            }
        });
    }

    @Override
    public int next() {
        return FragmentKeyManagerEntropyCollect.next();
    }

    @Override
    public void progress(int i) {

    }

    public static String getPrivacyLink(){
        return "https://policy.example/privacy";
    }
    /**
     * One entry per bundled library with its title, site and license resource; the list is built
     * anew on each call.
     */
    public static ArrayList<DialogAbout2.LibraryHolder> getLibraries(){
        ArrayList<DialogAbout2.LibraryHolder> libraries = new ArrayList<>();
        libraries.add(new DialogAbout2.LibraryHolder("libssh2 - SSH library", "https://www.libssh2.org", R.raw.libssh2_license));
        libraries.add(new DialogAbout2.LibraryHolder("OpenSSL - Cryptography library", "https://www.openssl.org", R.raw.openssl_license));
        libraries.add(new DialogAbout2.LibraryHolder("zlib - Compression library", "https://www.zlib.net", R.raw.zlib_license));
        return libraries;
    }
    /**
     * An empty list, so the about dialog gets no ad networks.
     */
    public static ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> getAdNetworks(){
        return new ArrayList<>();
    }


    public void showAbout(){
        DialogAbout2 dialogAbout2 = DialogAbout2.getInstance(getLibraries(), getAdNetworks(), getPrivacyLink());
        dialogAbout2.show(getSupportFragmentManager(), "dlg_about");
    }
    private static final String RATE_COUNTER = "launch_counter";
    private static final int RATE_STARTS_REQUIRED = 3;
    /**
     * The counter in "settings" goes up on every call, and the prompt shows only when the value
     * read equals RATE_STARTS_REQUIRED. For example, four calls read 0, 1, 2 and 3, so the fourth
     * shows it, and later calls read 4 or more and never show it again. "Sure" opens the store
     * page through a market URI if some app handles it and shows a toast otherwise; "Later" only
     * closes the dialog.
     */
    public void showRate(){
        SharedPreferences sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        int counter = sharedPreferences.getInt(RATE_COUNTER, 0);
        sharedPreferences.edit().putInt(RATE_COUNTER, counter+1).apply();
        if (counter == RATE_STARTS_REQUIRED){
            Resources resources = getResources();
            AlertDialog.Builder alert_rate = new AlertDialog.Builder(MainActivity.context);
            alert_rate.setMessage(resources.getString(R.string.label_rate));
            alert_rate.setTitle(resources.getString(R.string.label_rate1));
            alert_rate.setIcon(resources.getDrawable(R.drawable.star1));
            alert_rate.setNegativeButton(resources.getString(R.string.label_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MainActivity.context.getApplicationContext().getPackageName()));
                            if (intent.resolveActivity(MainActivity.context.getPackageManager()) != null)
                                MainActivity.context.startActivity(intent);
                            else
                                Toast.makeText(MainActivity.context, "Market app not found", Toast.LENGTH_SHORT).show();
                        }
                    });
            alert_rate.setPositiveButton(resources.getString(R.string.label_later),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
            AlertDialog alertDialog = alert_rate.create();
            alertDialog.show();
        }
    }

    /**
     * Kept in fields between importFile and onActivityResult, because the picked file arrives in a
     * separate callback.
     */
    private OnFileImportListener onFileImportListener;
    private String importFileDir = "";
    public static interface OnFileImportListener {
        void onFileImport(String filePath);
    }
    public static final int IMPORT_FILE_ID = 4096;
    /**
     * Does nothing while a picker is already open. It stores the target directory and the
     * listener, picks the intent by manufacturer and sets the flag only after launching, so a
     * failed resolve leaves the guard open.
     */
    public void importFile(String dir, OnFileImportListener onFileImportListener){
        if (!fileManagerIsOpened) {
            this.importFileDir = dir;
            this.onFileImportListener = onFileImportListener;
            Intent fileIntent;
            if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                fileIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                fileIntent.putExtra("CONTENT_TYPE", "*/*");
                fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
            } else {
                fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType("*/*");
            }
            if (fileIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(fileIntent, IMPORT_FILE_ID);
                fileManagerIsOpened = true;
            } else
                Toast.makeText(context, "App not found", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reset in onActivityResult for IMPORT_FILE_ID whatever the result code, so cancelling the
     * picker allows another import.
     */
    private boolean fileManagerIsOpened = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == IMPORT_FILE_ID){
            if (resultCode == android.app.Activity.RESULT_OK){
                Uri src_uri = intent.getData();
                FileOutputStream dest = null;
                InputStream src = null;
                try {
                    // The copy is named after the document's last path segment: a decoded segment
                    // "primary:Download/a.txt" gives "a.txt", and a segment without '/' is kept
                    // whole because lastIndexOf returns -1, giving index 0.
                    String fName = src_uri.getLastPathSegment();
                    //the decoded segment may still contain '/', keep only the file name
                    if (fName != null)
                        fName = fName.substring(fName.lastIndexOf('/') + 1);
                    String destName = new StringBuilder(importFileDir).append("/").append(fName).toString();
                    dest = new FileOutputStream(destName);
                    src = getActualContext().getContentResolver().openInputStream(src_uri);
                    int bytesRead;
                    byte[] buffer = new byte[1024];
                    // Copies in chunks of 1024 bytes; a read that returns 0 or -1 ends the loop.
                    while (true) {
                        bytesRead = src.read(buffer, 0, 1024);
                        if (bytesRead > 0) {
                            dest.write(buffer, 0, bytesRead);
                        } else
                            break;
                    }
                    // The listener fires once after a successful copy and is then cleared, so a
                    // later import needs a new one; on an IOException it is not called and a toast
                    // is queued.
                    if (onFileImportListener != null) {
                        onFileImportListener.onFileImport(destName);
                        onFileImportListener = null;
                    }
                } catch (
                        IOException e){
                    postUI(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    MainActivity.context,
                                    getResources().getString(R.string.label_error_while_import_file),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } finally{
                    // Each stream is closed on its own, so a failure closing one still closes the
                    // other, and the null checks cover failures before either stream was opened.
                    if (src != null){
                        try {
                            src.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (dest != null){
                        try {
                            dest.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            fileManagerIsOpened = false;
        }
    }
}
